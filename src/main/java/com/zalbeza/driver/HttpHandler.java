/*
 * Sends multipart form POST requests to the driver endpoint and hands the results back to Android
 * code without blocking the calling thread. There are two delivery paths. sendRequest runs a
 * request on a new thread and returns the raw body through HttpResponseInterface, keyed by an
 * action name. The transit and credit methods each start their own thread, parse the JSON reply,
 * and post an integer returnValue (sometimes with a msg string) to the public handler field. Every
 * path goes through makeOKHttpRequest. The transit methods read credentials from the userPref
 * preferences and share trip state through the static ProductProperty.TransitInfo fields:
 * getLastTransit fills TransitInfo.id, and the later transit actions send it back.
 */
package com.zalbeza.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

public class HttpHandler {
    private Context mContext;
    private HttpResponseInterface httpResponseInterface;
    /**
     * Receives the result messages of getLastTransit, passengerBoarded, cancelTransit,
     * driverArrive, finishTransit, transferCredit and creatPin. Nothing in this class assigns it,
     * so a caller must set it before using those methods. Its Looper decides which thread sees the
     * results.
     */
    public Handler handler;

    /**
     * Use this constructor for sendRequest, tryToGetCode and tryToLogin. The sendRequest callback
     * calls httpResponseInterface, and tryToLogin reads preferences through mContext; the
     * no-argument constructor leaves both null.
     */
    public HttpHandler(Context mContext, HttpResponseInterface httpResponseInterface) {

        this.httpResponseInterface = httpResponseInterface;
        this.mContext = mContext;
    }

    /**
     * Runs one POST on a background thread and reports the outcome on the thread that called this
     * method. A non-null body goes to getHttpResponse and a failed request goes to
     * getNullHttpResponse, each tagged with requestAction so one listener can serve several
     * request kinds.
     */
    public void sendRequest(final String requestAction, final String requestUrl, final RequestBody requestBody) {

        // A Handler built without an explicit Looper binds to the calling thread's Looper, so this
        // method must be called from a thread that has one, such as the main thread. This local
        // variable shadows the public handler field, so these results never reach that field.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // The worker encodes its outcome as 0 for no body and 1 for a body under
                // "returnedResp". Any other value falls through the switch and is silently
                // consumed.
                switch (message.getData().getInt("returnValue")) {
                    case 0:
                        httpResponseInterface.getNullHttpResponse(requestAction);
                        break;
                    case 1:
                        String resp = message.getData().getString("returnedResp");
                        Log.e("vvvvvvvv", resp + " " + requestAction);
                        httpResponseInterface.getHttpResponse(requestAction, resp);
                }
                return true;
            }
        });
        // The Message and Bundle are created here and filled on the worker thread. Each call makes
        // fresh ones, so concurrent requests never share a bundle.
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The call blocks this worker thread until the server answers or the request fails
                // with an IOException, which arrives here as null.
                String returnedResp = makeOKHttpRequest(requestBody, requestUrl);

                if (returnedResp != null) {
                    bundle.putString("returnedResp", returnedResp);
                    bundle.putInt("returnValue", 1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    bundle.putInt("returnValue", 0);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }


    /**
     * Leaves mContext and httpResponseInterface null. An instance made this way can only use
     * methods that take their own Context, or makeServiceCall and makeOKHttpRequest.
     */
    public HttpHandler() {


    }


    /**
     * Runs a blocking POST with no request body through HttpURLConnection and returns the response
     * text. Any exception is logged and yields null, so callers check for null rather than catch.
     * It must not run on the main thread.
     */
    public String makeServiceCall(String reqUrl) {
        String response = null;
        try {
            URL url = new URL(reqUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the method is set. Reading the input stream on the next line is what actually
            // sends the request.
            conn.setRequestMethod("POST");
            InputStream in = new BufferedInputStream(conn.getInputStream());
            response = convertStreamToString(in);
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e(TAG, "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        // Stays null when any catch block ran, and holds the full text otherwise.
        return response;
    }


    /**
     * Reads the stream line by line with the platform default charset and always closes it in the
     * finally block. If reading fails partway, the text read so far is still returned.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so each line gets '\n' back. The result
                // therefore ends with a newline, for example "ok" becomes "ok\n".
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Posts requestBody to url and blocks until the whole response body has been read into a
     * String. It is called from the worker threads of every async method here. Only an IOException
     * produces null. An HTTP error status still returns whatever body the server sent, so callers
     * judge success by the body's content.
     */
    public String makeOKHttpRequest(
            RequestBody requestBody,
            String url) {

        String returnedResp;
        try {
            // A new client is built for every request, so no connection pool or settings carry
            // over between calls.
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // execute is synchronous, which is why every caller wraps this method in its own
            // Thread. Calling it on the main thread would block the UI.
            Response response = client.newCall(request).execute();

            returnedResp = response.body().string();

            response.body().close();
        } catch (IOException e) {
            e.printStackTrace();
            returnedResp = null;
        }

        return returnedResp;


    }

    /**
     * Asks the server for the driver's most recent trip and copies its fields into
     * ProductProperty.TransitInfo. It then posts 9 on success, -19 for a short or unparsable body,
     * or -10 when no body came back. The other transit actions send TransitInfo.id, so this
     * normally runs before them.
     */
    public void getLastTransit(final Context mContext) {
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Missing credentials fall back to empty strings, so the request is still sent and
                // the server decides how to answer.
                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", "");
                String password = userPref.getString("PASSWORD", "");
                RequestBody requestBody = null;


                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "getlasttransit")
                        .build();
                String returnedResp = makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                if (returnedResp != null) {

                    // Bodies of four characters or fewer are treated as "no trip" without parsing.
                    // For example, "[]" or "null" goes to the else branch and clears the id.
                    if (returnedResp.length()>4) {
                        try {

                            JSONObject c = new JSONObject(returnedResp);

                            // Fields are assigned one at a time. If a later key is missing,
                            // getString or getInt throws part way through, the fields already
                            // written keep their new values, and id keeps its old value.
                            ProductProperty.TransitInfo.dst_coord = c.getString("dst");
                            ProductProperty.TransitInfo.src_coord = c.getString("src");
                            ProductProperty.TransitInfo.dst2_coord = c.getString("two_dst");
                            ProductProperty.TransitInfo.src_title = c.getString("src_title");
                            ProductProperty.TransitInfo.dst_title = c.getString("dst_title");
                            ProductProperty.TransitInfo.dst2_title = c.getString("two_dst_title");
                            ProductProperty.TransitInfo.status = c.getInt("status");
                            ProductProperty.TransitInfo.pause_minutes = c.getInt("pause_minutes");
                            ProductProperty.TransitInfo.payment_mode = c.getInt("payment_mode");
                            ProductProperty.TransitInfo.price = c.getInt("price");
                            ProductProperty.TransitInfo.p_price = c.getInt("p_price");
                            ProductProperty.TransitInfo.in_order = c.getInt("in_order");
                            ProductProperty.TransitInfo.distance = c.getString("distance");
                            ProductProperty.TransitInfo.returned = c.getInt("returned");
                            ProductProperty.TransitInfo.passenger_tel = c.getString("passenger_tel");
                            ProductProperty.TransitInfo.passenger_name = c.getString("passenger_name");

                            ProductProperty.TransitInfo.id = c.getInt("id");
                            ProductProperty.TransitInfo.subseed = c.getInt("sub_seed");
                            // Integer division truncates, so a remaining_time of 150 becomes 2 and
                            // 59 becomes 0.
                            ProductProperty.TransitInfo.remainedInorderTime = c.getInt("remaining_time") / 60;


                            bundle.putInt("returnValue", 9);
                            msg.setData(bundle);
                            handler.sendMessage(msg);


                        } catch (JSONException e) {
                            // A parse failure reports -19 like a short body but, unlike that
                            // branch, does not reset TransitInfo.id.
                            bundle.putInt("returnValue", -19);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } else {
                        // Setting id to 0 means a later passengerBoarded, cancelTransit,
                        // driverArrive or finishTransit sends transit_id "0".
                        ProductProperty.TransitInfo.id = 0;
                        bundle.putInt("returnValue", -19);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                } else {
                    // No body at all, usually a network failure, is reported as -10, separate from
                    // the -19 used for a body with no trip.
                    ProductProperty.TransitInfo.id = 0;
                    bundle.putInt("returnValue", -10);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        });

        thread.start();


    }

    /**
     * Tells the server the passenger has boarded the trip in TransitInfo.id. It posts 5 when the
     * status is "ok", and -1 for every other outcome. On a server refusal the bundle also carries
     * the server's msg; on other failures there is no msg.
     */
    public void passengerBoarded(final Context mContext) {
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", "");
                String password = userPref.getString("PASSWORD", "");
                RequestBody requestBody = null;


                // transit_id is taken from the static TransitInfo.id when this thread runs, not
                // when the method was called. A getLastTransit finishing in between can change
                // which trip is sent.
                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "passengerboarded")
                        .addFormDataPart("transit_id", String.valueOf(ProductProperty.TransitInfo.id))
                        .build();
                String returnedResp = makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                if (returnedResp != null) {

                    if (returnedResp.length()>4) {
                        try {

                            JSONObject c = new JSONObject(returnedResp);


                            // A missing status or msg key throws JSONException and lands in the -1
                            // catch branch, the same code as a server refusal but without a msg.
                            if (c.getString("status").equals("ok")) {

                                bundle.putString("msg", c.getString("msg"));

                                bundle.putInt("returnValue", 5);
                                msg.setData(bundle);
                                handler.sendMessage(msg);


                            } else {
                                bundle.putString("msg", c.getString("msg"));
                                bundle.putInt("returnValue", -1);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }


                        } catch (JSONException e) {
                            bundle.putInt("returnValue", -1);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } else {
                        bundle.putInt("returnValue", -1);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                } else {
                    bundle.putInt("returnValue", -1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();


    }

    /**
     * Asks the server to cancel the current trip. Success posts 6 with msg and errMsg. A refusal
     * posts -2 when the reply's id is "0" and -3 otherwise. A short or unparsable body posts -14,
     * and no body posts -4.
     */
    public void cancelTransit(final Context mContext) {
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", "");
                String password = userPref.getString("PASSWORD", "");
                RequestBody requestBody = null;
                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "cancelthistransit")
                        .addFormDataPart("transit_id", String.valueOf(ProductProperty.TransitInfo.id))
                        .build();
                String returnedResp = makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                if (returnedResp != null) {

                    if (returnedResp.length()>4) {
                        try {

                            JSONObject c = new JSONObject(returnedResp);


                            if (c.getString("status").equals("ok")) {

                                bundle.putString("msg", c.getString("msg"));
                                // err_msg is required on success; if it is absent, the
                                // JSONException turns an accepted cancellation into -14.
                                bundle.putString("errMsg", c.getString("err_msg"));
                                bundle.putInt("returnValue", 6);
                                msg.setData(bundle);
                                handler.sendMessage(msg);

                            } else {
                                bundle.putString("msg", c.getString("msg"));
                                // The reply must carry an id key in the refusal case too, or the
                                // result becomes -14 instead of -2 or -3.
                                if (c.getString("id").equals("0")){
                                    bundle.putInt("returnValue", -2);
                                }else {
                                    bundle.putInt("returnValue", -3);
                                }
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }


                        } catch (JSONException e) {
                            bundle.putInt("returnValue", -14);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } else {
                        bundle.putInt("returnValue", -14);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }


                } else {
                    bundle.putInt("returnValue", -4);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }


            }
        });
        thread.start();


    }

    /**
     * Reports the driver's arrival for the current trip. Both "ok" and any other status post 7
     * with the server's msg, so callers tell them apart only by the text. A short or unparsable
     * body posts -11, and no body posts -1.
     */
    public void driverArrive(final Context mContext) {
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", "");
                String password = userPref.getString("PASSWORD", "");
                RequestBody requestBody = null;
                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "receivealarm")
                        .addFormDataPart("transit_id", String.valueOf(ProductProperty.TransitInfo.id))
                        .build();
                String returnedResp = makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                if (returnedResp != null) {

                    if (returnedResp.length()>4) {
                        try {

                            JSONObject c = new JSONObject(returnedResp);


                            // A missing status or msg key sends control to the catch branch and
                            // gives -11, not 7.
                            if (c.getString("status").equals("ok")) {

                                bundle.putString("msg", c.getString("msg"));
                                bundle.putInt("returnValue", 7);
                                msg.setData(bundle);
                                handler.sendMessage(msg);

                            } else {
                                bundle.putString("msg", c.getString("msg"));
                                bundle.putInt("returnValue", 7);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }


                        } catch (JSONException e) {
                            bundle.putInt("returnValue", -11);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } else {
                        bundle.putInt("returnValue", -11);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else {
                    bundle.putInt("returnValue", -1);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        });
        thread.start();


    }

    /**
     * Asks the server to finish the current trip. A status of "1" posts 8 with msg and errMsg, any
     * other status posts -8 with msg, a short or unparsable body posts -10, and no body posts -9.
     */
    public void finishTransit(final Context mContext) {
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", "");
                String password = userPref.getString("PASSWORD", "");
                RequestBody requestBody = null;


                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "finishthistransit")
                        .addFormDataPart("transit_id", String.valueOf(ProductProperty.TransitInfo.id))
                        .build();
                String returnedResp = makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                if (returnedResp != null) {
                    if (returnedResp.length()>4) {
                        try {

                            JSONObject c = new JSONObject(returnedResp);


                            // Unlike the other actions, success here is the status string "1", not
                            // "ok".
                            if (c.getString("status").equals("1")) {

                                bundle.putString("msg", c.getString("msg"));
                                bundle.putString("errMsg", c.getString("err_msg"));
                                bundle.putInt("returnValue", 8);
                                msg.setData(bundle);
                                handler.sendMessage(msg);

                            } else {
                                bundle.putString("msg", c.getString("msg"));
                                bundle.putInt("returnValue", -8);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }


                        } catch (JSONException e) {
                            bundle.putInt("returnValue", -10);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } else {
                        bundle.putInt("returnValue", -10);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else {
                    bundle.putInt("returnValue", -9);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });

        thread.start();


    }

    /**
     * Sends credit to the account dstTel. Both values are passed unchanged as form strings, so the
     * server validates them. The result is 1 with msg on "ok", -1 with msg on refusal, and -2 for
     * a short, unparsable or missing body.
     */
    public void transferCredit(final Context mContext, final String credit, final String dstTel) {
        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", "");
                String password = userPref.getString("PASSWORD", "");
                RequestBody requestBody = null;


                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "transfer_credit")
                        .addFormDataPart("credit", credit)
                        .addFormDataPart("dst_tel", dstTel)
                        .build();
                String returnedResp = makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);

                if (returnedResp != null) {
                    if (returnedResp.length()>4) {
                        try {

                            JSONObject c = new JSONObject(returnedResp);


                            if (c.getString("status").equals("ok")) {

                                bundle.putString("msg", c.getString("msg"));

                                bundle.putInt("returnValue", 1);
                                msg.setData(bundle);
                                handler.sendMessage(msg);


                            } else {
                                bundle.putString("msg", c.getString("msg"));
                                bundle.putInt("returnValue", -1);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }


                        } catch (JSONException e) {
                            bundle.putInt("returnValue", -2);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } else {
                        bundle.putInt("returnValue", -2);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                } else {
                    bundle.putInt("returnValue", -2);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

            }
        });

        thread.start();

    }

    /**
     * Asks the server to create count pins worth credit each, with both values sent as given. "ok"
     * posts 3 and a refusal posts -3, both with msg; every other failure posts -4.
     */
    public void creatPin(final Context mContext, final String credit, final String count) {

        final Message msg = new Message();
        final Bundle bundle = new Bundle();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
                String userName = userPref.getString("USERNAME", "");
                String password = userPref.getString("PASSWORD", "");
                RequestBody requestBody = null;


                requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("tel", userName)
                        .addFormDataPart("password", password)
                        .addFormDataPart("action", "create_pin")
                        .addFormDataPart("credit", credit)
                        .addFormDataPart("count", count)
                        .build();
                String returnedResp = makeOKHttpRequest(requestBody, ConstantUrl.DriverUrl);


                if (returnedResp != null) {
                    if (returnedResp.length()>4) {
                        try {

                            JSONObject c = new JSONObject(returnedResp);


                            if (c.getString("status").equals("ok")) {

                                // The pin value is appended to the message on a new line, so a
                                // single msg string carries both for display.
                                bundle.putString("msg", c.getString("msg") + "\n" + c.getString("pin"));

                                bundle.putInt("returnValue", 3);
                                msg.setData(bundle);
                                handler.sendMessage(msg);


                            } else {
                                bundle.putString("msg", c.getString("msg"));
                                bundle.putInt("returnValue", -3);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }


                        } catch (JSONException e) {
                            bundle.putInt("returnValue", -4);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } else {
                        bundle.putInt("returnValue", -4);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } else {
                    bundle.putInt("returnValue", -4);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();


    }


    /**
     * Requests a code for tel. No stored credentials are sent, so it can run before any login. The
     * reply arrives through HttpResponseInterface tagged "getkey".
     */
    public void tryToGetCode(String tel) {

        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("action", "getkey")
                .build();

        sendRequest("getkey", ConstantUrl.DriverUrl, requestBody);

    }

    /**
     * Logs in with tel and the secret from the code step. It sends an empty password and the TOKEN
     * stored in userPref, or an empty string if none is stored. The reply arrives through
     * HttpResponseInterface tagged "login".
     */
    public void tryToLogin(String tel, String secret) {
        SharedPreferences userPref = mContext.getSharedPreferences("userPref", Context.MODE_PRIVATE);
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("tel", tel)
                .addFormDataPart("secret", secret)
                .addFormDataPart("password", "")
                .addFormDataPart("token", userPref.getString("TOKEN", ""))
                .addFormDataPart("action", "login")
                .build();

        sendRequest("login", ConstantUrl.DriverUrl, requestBody);

    }


    /**
     * Callback used only by sendRequest, and therefore by tryToGetCode and tryToLogin. Both
     * methods run on the Looper thread that called sendRequest.
     */
    public interface HttpResponseInterface {

        /**
         * Receives the raw response text unparsed, together with the action name given to
         * sendRequest.
         */
        void getHttpResponse(String requestAction, String response);

        /**
         * Called when makeOKHttpRequest returned null, meaning the request failed with an
         * IOException.
         */
        void getNullHttpResponse(String requestAction);

    }

}
