/*
 * Base is read once when the class loads, and every address is built from it at that moment, so
 * the addresses are fixed before any request. onCreate stores the application as the shared
 * context that getAppContext returns.
 */
package my.obnenia.nour.visage2.MainApp;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for code that has none, and holds the server's addresses.
 * Every address is the base plus the call's name; the system property "visage.api" points the base
 * at another server.
 */
public class MainApp extends Application {

    public static final String Tag = "Visage";

    /**
     * Names are appended directly, so the base must end with a slash: a base ending in "Api" would
     * give "ApiLogin".
     */
    public static String Base = System.getProperty("visage.api", "http://visage-api.example/Visage/Api/");
    /**
     * Changing Base after the class has loaded does not change these, since each is computed once.
     */
    public static String LoginUrl = Base + "Login";
    public static String LogoutUrl = Base + "Logout";
    public static String ForgetPasswordUrl = Base + "ForgetPassword";
    public static String ResetPasswordUrl = Base + "ResetPassword";
    public static String GetInfoUrl = Base + "GetInfo";
    public static String GetUserDetailsUrl = Base + "GetUserDetails";
    public static String EditUserUrl = Base + "EditUser";
    /**
     * Ends with the query parameter's name, so callers append the user's id.
     */
    public static String AddPictureUrl = Base + "User/AddPicture?User_ID=";
    public static String GetAreasUrl = Base + "GetAreas";
    public static String GetOffersUrl = Base + "GetOffers";
    public static String GetServicesTypeUrl = Base + "GetServicesType";
    public static String GetReservationServicesUrl = Base + "GetReservationServices";
    public static String GetCostUrl = Base + "GetCost";
    public static String GetBranchesUrl = Base + "GetBranches";
    public static String CreateReservationUrl = Base + "CreateReservation";
    public static String GetUserReservationsUrl = Base + "GetUserReservations";
    public static String ChangeReservationStatusUrl = Base + "ChangeReservationStatus";
    public static String GetLoyaltyUrl = Base + "GetLoyalty";
    public static String GetDoctorUrl = Base + "GetDoctor";
    public static String GetSpecUrl = Base + "GetSpec";
    public static String GetGalleryUrl = Base + "GetGallery";
    public static String GetInboxUrl = Base + "GetInbox";
    public static String RecieveMessageUrl = Base + "RecieveMessage";
    public static String SendMessageUrl = Base + "SendMessage";

    /**
     * Null until the application's onCreate runs.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    /**
     * Returns null if called before the application's onCreate.
     */
    public static Context getAppContext() {
        return mContext;
    }
}
