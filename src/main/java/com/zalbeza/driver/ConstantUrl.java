/*
 * Holds the server addresses the app calls, each built from a shared base address that includes
 * AppVersion. The derived values are computed when the class initializes, so reassigning baseUrl
 * or AppVersion later changes none of the others. The two final strings are keys, not addresses.
 */
package com.zalbeza.driver;

public class ConstantUrl {

    public static String AppVersion = "v3";

    public static String baseUrl = "https://app-server.example/" + AppVersion + "/";

    public static String downloadVersionUrl = baseUrl + "download/check.version.php";

    public static String bannedUrl = baseUrl + "includes/banned.php";

    public static String DriverUrl = baseUrl + "drivers/drivers.php";

    public static String ForgetPasswordUrl = baseUrl + "drivers/forgetpassword.php";

    public static String CheckDataUrl = baseUrl + "includes/check.php";

    public static String VerifyCodeUrl = baseUrl + "includes/verifycode.php";

    public static String LogUrl = baseUrl + "report/log.php";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
