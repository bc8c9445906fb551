package ldq.musicguitartunerdome.util;

/**
 * Input rules of the account screens.
 */
public class Check {

    public static boolean checkMobile(String mobile) {
        return Phone.isChinaPhoneLegal(mobile);
    }

    /**
     * 6 to 16 characters.
     */
    public static boolean checkPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    /**
     * The SMS code: 4 digits.
     */
    public static boolean checkValidCode(String code) {
        return code != null && code.matches("\\d{4}");
    }
}
