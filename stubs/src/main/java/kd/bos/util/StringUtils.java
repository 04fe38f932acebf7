// Stand-in for the host platform's second string-check class (same checks).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
