package mellevex.scheduler;

import mellevex.util.Helper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Date arithmetic of the scheduler. */
public interface SchedulerInterface
{
  /** Adds seconds to a date (yyyymmdd[_hhmmss]); returns yyyymmdd_hhmmss. */
  static String addToDateTime(String dateTime, int seconds)
  {
    GregorianCalendar gc = Helper.getCalendarFromDate(dateTime);
    gc.add(Calendar.SECOND, seconds);
    return Helper.calcDayTimeStr(gc);
  }
}
