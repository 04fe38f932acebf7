// Stand-in for the host platform's filter grid: the columns it offers for an entity, the condition the user builds, and its lookup listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {
    /** What the grid shows: the condition. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }

    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        state.filterCondition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeFilterF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    // ---------------------------------------------------------------- what a user does

    /** The user adds a condition row on an offered column. */
    public void addFilterRow(String fieldName, String compareType, Object... values) {
        if (filterColumns.stream().noneMatch(c -> fieldName.equals(c.get("fieldName")))) {
            throw new KDBizException("The filter grid " + getKey() + " offers no column " + fieldName);
        }
        state.filterCondition.getFilterRow().add(new FilterCondition.FilterRow(fieldName, compareType, values));
    }
}
