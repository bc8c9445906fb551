package ldq.musicguitartunerdome.widget;

/**
 * 日期选择器: SystemSettingActivity only declares a field of this type and never uses it.
 */
public class CustomDatePicker {
}
