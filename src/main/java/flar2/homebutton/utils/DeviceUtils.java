package flar2.homebutton.utils;

/**
 * The flar2 code's name for {@link app.DeviceUtils}: the same device checks and root shell.
 */
public class DeviceUtils extends app.DeviceUtils {
}
