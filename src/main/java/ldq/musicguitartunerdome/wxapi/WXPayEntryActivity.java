package ldq.musicguitartunerdome.wxapi;

/**
 * WeChat Pay's callback screen: WeChat starts it by this name; WXEntryActivity handles its PayResp.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
