package ldq.musicguitartunerdome.widget;

/**
 * Holds the item-selection callback that list pop-ups report to (EqualTemperamentActivity
 * implements it).
 */
public abstract class AbstractSpinnerAdapter {

    public interface IOnItemSelectListener {
        void onItemClick(int pos);
    }
}
