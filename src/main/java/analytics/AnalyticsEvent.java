package analytics;

/** Usage events the app reports; the name is the analytics event name. */
public enum AnalyticsEvent {
    /** The user touched an existing stroke of a drawing. */
    edit_stroke
}
