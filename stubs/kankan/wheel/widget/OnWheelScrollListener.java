// Stand-in for the android-wheel widget (kankan.wheel), which was never published to a registry; a small working wheel: drag up or down to move one item at a time.
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
