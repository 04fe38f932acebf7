/*
 * Translates between the plan type codes A to E and the boolean fields that flag each type, and
 * builds a filter requiring that flag to be true. getFieldName and findPlanType are inverse over
 * these five pairs; other input gives null, and a null argument throws NullPointerException in the
 * switch.
 */
package kd.scmc.invp.common.helper;

import kd.bos.orm.query.QFilter;

public class PlanTypeHelper {

    public static String getFieldName(String planType){

        switch (planType){
            case "A":
                return "isreorderpoint";
            case "B":
                return "ismaxandmin";
            case "C":
                return "isbalanceinv";
            case "D":
                return "isfixedperiod";
            case "E":
                return "isbatch";
        }

        return null;
    }

    /**
     * For example "B" yields ismaxandmin = true.
     */
    public static QFilter buildFilter(String planType){

        String fieldName = getFieldName(planType);

        return new QFilter(fieldName, "=", Boolean.TRUE);
    }

    public static String findPlanType(String propName){
        switch (propName){
            case "isreorderpoint":
                return "A";
            case "ismaxandmin":
                return "B";
            case "isbalanceinv":
                return "C";
            case "isfixedperiod":
                return "D";
            case "isbatch":
                return "E";
        }
        return null;
    }
}
