package app.resources;

import com.beldevio.android.appexe.copperpayroll.R;

/** Attribute sets read from layout XML by the project's own views. */
public class AttrIdTable {
    /** CustomCalendarView: index 0 is its date pattern (dateFormat). */
    public static final int[] calendarViewAttrs = R.styleable.CustomCalendarView;
}
