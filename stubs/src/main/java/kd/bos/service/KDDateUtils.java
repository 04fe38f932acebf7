// Stand-in for the host platform's date helper.
package kd.bos.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class KDDateUtils {
    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
