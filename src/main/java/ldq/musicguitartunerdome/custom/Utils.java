package ldq.musicguitartunerdome.custom;

/**
 * 工具类
 */
public class Utils {

    //两次点击的最小间隔
    private static final int MIN_DELAY_TIME = 1000;
    private static long lastClickTime;

    /**
     * 防连点: true when the click is allowed (at least MIN_DELAY_TIME ms since the last allowed
     * click); a click that comes sooner returns false and does not restart the wait.
     */
    public static boolean isFastClick() {
        boolean allowed = false;
        long curClickTime = System.currentTimeMillis();
        if (curClickTime - lastClickTime >= MIN_DELAY_TIME) {
            allowed = true;
            lastClickTime = curClickTime;
        }
        return allowed;
    }
}
