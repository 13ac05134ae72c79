/*
 * Holds the server endpoints and a few shared string and numeric values as static fields. Most
 * endpoints are built by joining a path onto dingBaseUrl, which is dingBaseDomainUrl plus
 * "driver/". Each therefore holds a full request URL that ends in a slash. The others are absolute
 * addresses, action names or a URL template.
 */
package com.obnolix.driver;

/**
 * Apart from MAX_MQTT_CLIENT_ID_LENGTH the fields are not final. Their initializers run once, in
 * textual order, when the class loads, so assigning a new base later does not change URLs already
 * built from it.
 */
public class ConstantsURL {

    /**
     * Root shared by the driver endpoints and the domain-level ones further down.
     */
    public static String dingBaseDomainUrl = "http://service.example/api/";
    public static String dingRaUrl = "service.example";
    public static String dingBaseUrl = dingBaseDomainUrl + "driver/";
    public static String getLoginCode = dingBaseUrl + "login/getCode/";
    public static String doLogin = dingBaseUrl + "login/";

    public static String getBankInfo = dingBaseUrl + "bank/get/";
    public static String setBankInfo = dingBaseUrl + "bank/set/";
    public static String acceptThisooking = dingBaseUrl + "bookings/accept/";
    public static String cancelThisBooking = dingBaseUrl + "bookings/cancel/";
    public static String getMyBookingsList = dingBaseUrl + "bookings/getAccepted/";
    public static String getBookingListAroundMe = dingBaseUrl + "bookings/getAll/";
    public static String startThisBooking = dingBaseUrl + "bookings/start/";
    public static String getCarInfo = dingBaseUrl + "car/getInfo/";
    public static String setCarInfo = dingBaseUrl + "car/setInfo/";
    public static String getChatMessages = dingBaseUrl + "chat/get/";
    public static String sendChatMessage = dingBaseUrl + "chat/post/";
    public static String RAP = "guest";
    public static String getDeprecation = dingBaseUrl + "get/deprecation/";
    public static String getIncomeChart = dingBaseUrl + "get/incomeChart/";
    public static String getMessagesList = dingBaseUrl + "get/messagesList/";
    public static String requestNewReward = dingBaseUrl + "get/newReward/";
    public static String getPartyContract = dingBaseUrl + "get/partyContract/";
    public static String getPaymentInfo = dingBaseUrl + "get/paymentInfo/";
    public static String getPonyList = dingBaseUrl + "get/ponyList/";
    public static String getRefInfo = dingBaseUrl + "get/refInfo/";
    public static String getRewardsList = dingBaseUrl + "get/rewardsList/";
    public static String getTurnOver = dingBaseUrl + "get/turnOver/";
    public static String createNewPinCode = dingBaseUrl + "prize/create/";
    public static String transferCredit = dingBaseUrl + "prize/transfer/";
    public static String editProfileGetInfo = dingBaseUrl + "profile/getInfo/";
    public static String getUserProfileInformation = dingBaseUrl + "profile/getUserInfo/";

    public static String editProfileSetInfo = dingBaseUrl + "profile/setInfo/";
    public static String setStatus = dingBaseUrl + "setStatus/";
    public static String getSettings = dingBaseUrl + "settings/get/";
    public static String setSettings = dingBaseUrl + "settings/set/";
    public static String acceptNewTrip = dingBaseUrl + "trips/accept/";
    public static String getThisTripInformation = dingBaseUrl + "trips/acceptedInfo/";
    public static String requestNewFavoriteTrip = dingBaseUrl + "trips/addFavorite/";
    public static String cancelThisTrip = dingBaseUrl + "trips/cancel/";
    public static String acceptNewTripInformation = dingBaseUrl + "trips/edit/acceptNewInfo/";
    public static String getTripNewInformation = dingBaseUrl + "trips/edit/getNewInfo/";
    public static String finishThisTrip = dingBaseUrl + "trips/finish/";
    public static String getLastTrip = dingBaseUrl + "trips/getActive/";
    public static String getTripReport = dingBaseUrl + "trips/getReport/";
    public static String giveRate = dingBaseUrl + "trips/giveRate/";
    public static String getTripsHistory = dingBaseUrl + "trips/list/";
    public static String getTripsInformation = dingBaseUrl + "trips/newTripsInfo/";
    public static String passengerBoarded = dingBaseUrl + "trips/passengerBoarded/";
    public static String rejectThisTrip = dingBaseUrl + "trips/reject/";
    public static String reportThisTrip = dingBaseUrl + "trips/report/";
    /**
     * The only final field, a compile-time constant, so code using it inlines the value.
     */
    public final static int MAX_MQTT_CLIENT_ID_LENGTH = 22;

    public static String sendArrivalAlarm = dingBaseUrl + "trips/sendAlarm/";

    public static String CheckVersion = dingBaseDomainUrl + "checkVersion/";
    public static String bugReport = dingBaseDomainUrl + "bugReport/";
    public static String RU = "guest";
    public static String dingBannedURL = dingBaseDomainUrl + "/includes/banned.php";
    /**
     * Absolute addresses that do not follow the base fields.
     */
    public static String dingGoogleMapSearchURL = "http://map.service.example/places_api.php";
    public static String dingSupportURL = "https://support.service.example/account/report/driver/";
    public static String dingSuggestURL = "https://portal.example/suggest/index.php";

    public static String dlFrom = "0";
    public static String version = "36";

    /**
     * Each action string equals its own field name, so either side of an intent can match on it.
     */
    public static String STARTFOREGROUND_ACTION = "STARTFOREGROUND_ACTION";
    public static String STOPFOREGROUND_ACTION = "STOPFOREGROUND_ACTION";
    public static String TILE_MAP_URL_FORMAT = "https://maps.wikimedia.org/osm-intl/%z%/%x%/%y%@3x.png";
}
