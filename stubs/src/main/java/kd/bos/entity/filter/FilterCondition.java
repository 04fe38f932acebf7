// Stand-in for the host platform's filter condition (filter grids, advanced filters): rows of field, compare type and values, kept as JSON.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One condition: "(" fieldName compareType value ")" and its logic ("and"/"or") to the next row. */
    public static class FilterRow {
        private String fieldName;
        private String compareType = "=";
        private List<Object> value = new ArrayList<>();
        private String leftBracket = "";
        private String rightBracket = "";
        private String logic = "and";

        public FilterRow() {
        }

        public FilterRow(String fieldName, String compareType, Object... value) {
            this.fieldName = fieldName;
            this.compareType = compareType;
            this.value = new ArrayList<>(List.of(value));
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value;
        }

        public String getLeftBracket() {
            return leftBracket;
        }

        public void setLeftBracket(String leftBracket) {
            this.leftBracket = leftBracket;
        }

        public String getRightBracket() {
            return rightBracket;
        }

        public void setRightBracket(String rightBracket) {
            this.rightBracket = rightBracket;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
