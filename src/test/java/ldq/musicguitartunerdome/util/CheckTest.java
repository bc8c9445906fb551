package ldq.musicguitartunerdome.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CheckTest {

    @Test
    public void phoneNumbersOfTheMainlandOnly() {
        assertTrue(Check.checkMobile("13800138000"));
        assertFalse(Check.checkMobile("12800138000"));
    }

    @Test
    public void passwordOfSixToSixteenCharacters() {
        assertTrue(Check.checkPassword("123456"));
        assertTrue(Check.checkPassword("1234567890abcdef"));
        assertFalse(Check.checkPassword("12345"));
        assertFalse(Check.checkPassword("1234567890abcdefg"));
    }

    @Test
    public void smsCodeOfFourDigits() {
        assertTrue(Check.checkValidCode("0427"));
        assertFalse(Check.checkValidCode("42a7"));
    }

    @Test
    public void md5IsLowerCaseHex() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.md5("123456"));
    }
}
