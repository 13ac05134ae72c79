/*
 * Tests the driver's records screens: trip history with support reports, rewards offers and
 * received requests, invites by referral code, and notices in the messages list and the home
 * screen's tab. Each test seeds the Store through Store.call and opens a screen with open. It
 * waits for rows with lastRow or readAll, then checks the view text gathered by text against the
 * Store's reports, rewards and parties lists. trip builds finished or cancelled trips through the
 * same routes the app uses. login signs in through HttpHandler for screens that read
 * Driver.DriverInfo. pick, send and shown work the support dialog.
 */
package com.obnolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolix.driver.DataUtils.Driver;
import com.obnolix.driver.custom.ReportToSupportDialog;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Trip history and reports, rewards, invites, messages. */
public class DriverRecordsTest extends AppTestBase {
    /**
     * JUnit creates a new test instance for every test, so this is read again for each one.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tripHistoryListsTripsAndSendsThenLoadsAReport() throws Exception {
        String tel = "09129000001";
        signedInDriver(tel);
        // Finished first, then cancelled, so the newest-first list puts the cancelled trip in row
        // 0.
        int done = trip(tel, "Azadi Sq", true);
        trip(tel, "Vanak Sq", false);

        TravelListActivity list = open(TravelListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 2);
        // The label is the trip_count resource, a space and the number of trips.
        assertEquals(app.getString(R.string.trip_count) + " 2", ((TextView) list.findViewById(R.id.tripCount)).getText().toString());
        View cancelledRow = rows.getChildAt(0), doneRow = rows.getChildAt(1);   // newest first
        assertTrue(text(cancelledRow).contains("Vanak Sq") && text(doneRow).contains("Azadi Sq"));
        // A cancelled trip offers no report.
        assertEquals(View.GONE, cancelledRow.findViewById(R.id.reportTxt).getVisibility());

        // report: topic 0 opens the sub topics; "Passenger did not pay" is its second
        doneRow.findViewById(R.id.reportTxt).performClick();
        Dialog report = shown(ReportToSupportDialog.class);
        pick(0);
        pick(1);
        send(report, "he paid half");
        // Waits for three things at once: the report reached the Store, the dialog shows the sent
        // text, and the send button is visible again.
        waitFor(() -> store.reports.size() > 0 && text(report.getWindow().getDecorView()).contains("he paid half")
                && report.findViewById(R.id.sendMessageBtn).getVisibility() == View.VISIBLE);
        JSONObject sent = store.reports.get(store.reports.size() - 1);
        // Choosing rows 0 and then 1 arrives as sections "1,2", with the sub-topic's title as the
        // subject.
        assertEquals(done + "|Passenger did not pay|1,2|he paid half", sent.getInt("trip") + "|" + sent.getString("subject") + "|"
                + sent.getString("sections") + "|" + sent.getString("msg"));
        assertTrue(report.isShowing());
        // An operator answer added in the Store, so the reopened list finds two messages on this
        // trip.
        store.call("/admin/report", "trip_id", "" + done, "msg", "we will call him");

        // the trip now has a report and the operator's answer: its row opens the conversation, and a reply keeps its subject
        TravelListActivity again = open(TravelListActivity.class);
        RecyclerView rows2 = again.findViewById(R.id.recyclerView);
        waitFor(() -> rows2.getChildCount() == 2);
        // 2 counts the driver's report and the operator's answer; row 1 is the finished trip.
        assertEquals("2", ((TextView) rows2.getChildAt(1).findViewById(R.id.msgCountTxt)).getText().toString());
        rows2.getChildAt(1).findViewById(R.id.reportTxt).performClick();
        Dialog loaded = shown(ReportToSupportDialog.class);
        waitFor(() -> text(loaded.getWindow().getDecorView()).contains("he paid half"));
        assertTrue(text(loaded.getWindow().getDecorView()).contains("Passenger did not pay"));
        // The operator's answer is in the left bubble.
        assertEquals("we will call him", ((TextView) loaded.findViewById(R.id.leftbubble_body)).getText().toString());
        send(loaded, "and left");
        waitFor(() -> store.reports.size() > 0 && "and left".equals(store.reports.get(store.reports.size() - 1).optString("msg")));
        // The reply keeps the first report's subject and sections without the driver choosing them
        // again.
        assertEquals("Passenger did not pay|1,2", store.reports.get(store.reports.size() - 1).getString("subject") + "|"
                + store.reports.get(store.reports.size() - 1).getString("sections"));
    }

    @Test
    public void rewardsListOffersRequestOneAndShowIt() throws Exception {
        String tel = "09129000002";
        signedInDriver(tel);
        // Kept as a string so it can be joined into the comparison at the end.
        String party = "" + ((JSONObject) store.call("/admin/party", "title", "Fuel club 9", "comment", "fill up", "prize", "5000",
                "url", "http://service.example/party/9")).getInt("id");

        RewardsActivity rewards = open(RewardsActivity.class);
        // The new party is the last of store.parties, so its row is at that count's last position.
        View row = lastRow(rewards.findViewById(R.id.offerrecyclerView), store.parties.size());
        assertTrue(text(row).contains("Fuel club 9") && text(row).contains("5000"));

        // Clears the activities queued by the screens opened so far, so nextActivity returns the
        // one this tap starts.
        drainStarted();
        row.performClick();
        Intent web = nextActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebView page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get().findViewById(R.id.webview);
        // The web screen loads the url given to the party.
        assertEquals("http://service.example/party/9", shadowOf(page).getLastLoadedUrl());

        row.findViewById(R.id.receivBtn).performClick();
        Dialog prize = ShadowDialog.getLatestDialog();
        ((EditText) prize.findViewById(R.id.mobileEt)).setText("09351112222");
        prize.findViewById(R.id.insertBtn).performClick();
        waitFor(() -> !prize.isShowing());
        assertEquals("your request was sent", ShadowToast.getTextOfLatestToast());
        JSONObject asked = store.rewards.get(store.rewards.size() - 1);
        // The request records the driver, the mobile number typed and the party's id.
        assertEquals(tel + "|09351112222|" + party, asked.getString("driver") + "|" + asked.getString("tel") + "|" + asked.getInt("party_id"));

        // the received tab reloads when shown, so it lists the request just made
        ((TabLayout) rewards.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView received = rewards.findViewById(R.id.mrecyclerView);
        waitFor(() -> received.getChildCount() == 1);
        String shown = text(received.getChildAt(0));
        // The row text is the assertion message, so a failure shows what was listed.
        assertTrue(shown, shown.startsWith(app.getString(R.string.sendedrequestStr)) && shown.contains("09351112222") && shown.contains("Fuel club 9"));
    }

    @Test
    public void receivedTabChosenBeforeThePagerIsLaidOutStillLoads() throws Exception {
        String tel = "09129000003";
        signedInDriver(tel);
        store.call("/admin/party", "title", "Tyre shop", "prize", "2000");
        // A request made through the API before the screen opens, so the received tab has exactly
        // one row to load.
        store.call("/get/newReward", "tel", tel, "password", "pw-" + tel, "party_id", "" + store.parties.get(store.parties.size() - 1).getInt("id"), "mobile", "09350000003");

        // the driver taps the second tab while the screen is still opening: the pager makes that
        // page visible before its view exists
        ActivityController<RewardsActivity> c = Robolectric.buildActivity(RewardsActivity.class, new Intent(app, RewardsActivity.class)).create().start().resume();
        RewardsActivity rewards = c.get();
        ((TabLayout) rewards.findViewById(R.id.tabs)).getTabAt(1).select();
        c.visible();
        RecyclerView received = rewards.findViewById(R.id.mrecyclerView);
        waitFor(() -> received.getChildCount() == 1);
        assertTrue(text(received.getChildAt(0)).contains("Tyre shop"));
    }

    @Test
    public void aRewardWithoutAMobileNumberIsNotSent() throws Exception {
        String tel = "09129000004";
        signedInDriver(tel);
        store.call("/admin/party", "title", "Car wash", "prize", "1000");
        int before = store.rewards.size();

        RewardsActivity rewards = open(RewardsActivity.class);
        lastRow(rewards.findViewById(R.id.offerrecyclerView), store.parties.size()).findViewById(R.id.receivBtn).performClick();
        Dialog prize = ShadowDialog.getLatestDialog();
        ((EditText) prize.findViewById(R.id.mobileEt)).setText("  ");
        prize.findViewById(R.id.insertBtn).performClick();
        waitFor(() -> text(prize.getWindow().getDecorView()).contains(app.getString(R.string.no_enter_mobile)));
        assertTrue(prize.isShowing());
        assertEquals(before, store.rewards.size());
    }

    @Test
    public void aRewardAnsweredWithoutADateIsStillListed() throws Exception {
        String tel = "09129000007";
        signedInDriver(tel);
        store.call("/admin/party", "title", "Oil change", "prize", "3000");
        store.call("/get/newReward", "tel", tel, "password", "pw-" + tel, "party_id", "" + store.parties.get(store.parties.size() - 1).getInt("id"), "mobile", "09350000007");
        JSONObject asked = store.rewards.get(store.rewards.size() - 1);
        // The admin route answers the request, then updated_at is blanked on the Store's own list
        // entry; the row must still be listed.
        store.call("/admin/reward", "id", "" + asked.getInt("id"));
        asked.put("updated_at", "");

        RewardsActivity rewards = open(RewardsActivity.class);
        ((TabLayout) rewards.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView received = rewards.findViewById(R.id.mrecyclerView);
        waitFor(() -> received.getChildCount() == 1);
        assertTrue(text(received.getChildAt(0)).startsWith(app.getString(R.string.sendedrequestStr)));
    }

    @Test
    public void offersOpenedAgainShareOneImageQueueAndARecycledRowDropsTheOldLogo() throws Exception {
        signedInDriver("09129000008");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7 by 5 PNG built in memory; width 7 lets the check below tell this logo from any other
        // drawable.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 8021 matches the logo url of the first party.
        HttpServer logos = serve(8021, "image/png", png.toByteArray());
        try {
            // Cleared so the logo party is position 0, followed by twelve plain ones, enough rows
            // to scroll the first view out of sight and reuse it.
            store.parties.clear();
            store.call("/admin/party", "title", "With a logo", "logo", "http://service.example:8021/logo.png");
            for (int i = 0; i < 12; i++) store.call("/admin/party", "title", "Plain " + i);
            RecyclerView rows = open(RewardsActivity.class).findViewById(R.id.offerrecyclerView);
            waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
            RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(0);
            ImageView logo = first.itemView.findViewById(R.id.logo);
            java.util.concurrent.Callable<Boolean> showsTheLogo = () -> logo.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 7;
            waitFor(showsTheLogo);
            // scrolled down until that row's view shows another offer, which has no logo
            waitFor(() -> {
                // Scrolls 60 pixels per poll until the first holder shows a later position and is
                // attached again.
                rows.scrollBy(0, 60);
                return first.getAdapterPosition() > 0 && first.itemView.getParent() != null;
            });
            // Gives any pending logo reply 300 ms to land before checking that the reused row has
            // no 7-pixel-wide bitmap.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            assertFalse(showsTheLogo.call());

            long threads = volleyThreads();
            RecyclerView again = open(RewardsActivity.class).findViewById(R.id.offerrecyclerView);
            waitFor(() -> again.getAdapter() != null);
            assertEquals(threads, volleyThreads());
        } finally {
            // Stopped in finally, so port 8021 is free for later tests even when an assertion
            // fails.
            logos.stop(0);
        }
    }

    @Test
    public void invitesPageTheReferredAndShareTheDriversCode() throws Exception {
        String tel = "09129000005";
        // login rather than only signedInDriver, because the invite screens read the driver data
        // the login reply fills.
        login(tel);
        InvitePeopleActivity invites = open(InvitePeopleActivity.class);
        drainStarted();
        invites.findViewById(R.id.shareTxt).performClick();
        Intent share = nextActivity();
        assertEquals(ShareCodeActivity.class.getName(), share.getComponent().getClassName());
        ShareCodeActivity shareCode = Robolectric.buildActivity(ShareCodeActivity.class, share).setup().get();
        String code = ((TextView) shareCode.findViewById(R.id.codeTxt)).getText().toString();
        // The code shown is the driver's hash from the Store.
        assertEquals(((JSONObject) store.call("/admin/driver", "tel", tel)).getString("hash"), code);
        drainStarted();
        ((ViewGroup) shareCode.findViewById(R.id.codeTxt).getParent()).getChildAt(2).performClick();
        // The chooser wraps the send intent in EXTRA_INTENT; its text is share_code_text formatted
        // with the code.
        Intent chooser = shadowOf(shareCode).getNextStartedActivity();
        assertEquals(app.getString(R.string.share_code_text, code), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // eleven passengers sign up with that code: two pages
        for (int i = 0; i < 11; i++) store.call("/passenger/register", "tel", "0936500" + (1000 + i), "name", "Guest " + i, "ref", code);
        InvitePeopleActivity again = open(InvitePeopleActivity.class);
        RecyclerView rows = again.findViewById(R.id.recyclerView);
        // readAll keeps scrolling until the screen reports its last page and has no request
        // running.
        readAll(rows, () -> again.isLastItem && !again.isLoading);
        assertEquals(11, rows.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.moarefs_count_str) + " 11", ((TextView) again.findViewById(R.id.moarefsCount)).getText().toString());
        String last = text(lastRow(rows, 11));
        // The first passenger registered is the last row.
        assertTrue(last, last.contains("Guest 0\n") && last.contains(app.getString(R.string.passenger)));
    }

    @Test
    public void messagesListAndHomesMessagesTabPageTheNotices() throws Exception {
        String tel = "09129000006";
        signedInDriver(tel);
        // Numbered 1 to 11, so the oldest, "notice 1", is expected in the last row.
        for (int i = 1; i <= 11; i++) store.call("/admin/notice", "tel", tel, "body", "notice " + i);

        MessagesListActivity messages = open(MessagesListActivity.class);
        RecyclerView rows = messages.findViewById(R.id.msgRecyclerView);
        readAll(rows, () -> messages.msgIsLast && !messages.isLoading);
        assertEquals(11, rows.getAdapter().getItemCount());
        // text ends each TextView with a newline, so "notice 1\n" does not also match notice 10 or
        // notice 11.
        assertTrue(text(lastRow(rows, 11)).contains("notice 1\n"));

        // The home screen needs Driver.DriverInfo, which only login fills.
        login(tel);
        HomeActivity home = open(HomeActivity.class);
        home.findViewById(R.id.action_messages).performClick();
        waitFor(() -> home.driverMessagesFragment.getView() != null);
        RecyclerView tab = home.driverMessagesFragment.getView().findViewById(R.id.msgRecyclerView);
        // This tab's paging flags are not read here, so the wait ends when all eleven items are
        // in.
        readAll(tab, () -> tab.getAdapter().getItemCount() == 11);
        assertTrue(text(lastRow(tab, 11)).contains("notice 1\n"));
    }

    // ---- helpers

    /** A trip of this driver on the replacement, finished or (by the passenger) cancelled; its id. */
    int trip(String tel, String from, boolean finish) throws Exception {
        // The passenger phone is 0935 plus the driver number after its first four characters;
        // driver 09129000001 gives 09359000001.
        String id = "" + ((JSONObject) store.call("/passenger/offer", "driver", tel, "passenger_tel", "0935" + tel.substring(4), "passenger_name", "Reza",
                "src", "35.70,51.40", "dst", "35.75,51.43", "src_title", from, "dst_title", "Tajrish")).getInt("id");
        // Both outcomes start from an accepted trip; finishing also needs the boarded step first.
        store.call("/trips/accept", "tel", tel, "password", "pw-" + tel, "trip_id", id);
        if (finish) {
            store.call("/trips/passengerBoarded", "tel", tel, "password", "pw-" + tel, "transit_id", id);
            store.call("/trips/finish", "tel", tel, "password", "pw-" + tel, "trip_id", id);
        } else store.call("/passenger/cancel", "trip_id", id);
        return Integer.parseInt(id);
    }

    /** Signs in for real (the login reply fills Driver.DriverInfo), as Splash does. */
    void login(String tel) throws Exception {
        String id = "" + signedInDriver(tel).getInt("id");
        // The same login request Splash sends. It completes on another thread and is only seen
        // through the static driverId.
        new HttpHandler(app, null).tryToLoginDriver(tel, "pw-" + tel);
        waitFor(() -> id.equals(Driver.DriverInfo.driverId));
    }

    <T extends Activity> T open(Class<T> c) {
        // setup runs create, start, resume and visible, so the screen has already sent its first
        // requests when this returns.
        return Robolectric.buildActivity(c, new Intent(app, c)).setup().get();
    }

    /** Taps row i of the list dialog on top. */
    void pick(int i) {
        ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Rows exist only once the list is filled and laid out, so i must be below the child count
        // before the click.
        waitFor(() -> l.getChildCount() > i);
        l.performItemClick(l.getChildAt(i), i, l.getAdapter().getItemId(i));
    }

    static void send(Dialog d, String msg) {
        ((EditText) d.findViewById(R.id.msgEt)).setText(msg);
        d.findViewById(R.id.sendMessageBtn).performClick();
    }

    /** The last shown dialog of this class. */
    static Dialog shown(Class<? extends Dialog> c) {
        Dialog found = null;
        // Keeps overwriting, so the last match in show order wins; null if no dialog of that class
        // was shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (c.isInstance(d)) found = d;
        return found;
    }

    /** The row of the last of count items, once the list shows it. */
    static View lastRow(RecyclerView rows, int count) {
        waitFor(() -> {
            // Scrolls only once the adapter holds all count items, so the holder found belongs to
            // the real last item.
            if (rows.getAdapter() != null && rows.getAdapter().getItemCount() == count) rows.scrollToPosition(count - 1);
            return rows.findViewHolderForAdapterPosition(count - 1) != null;
        });
        return rows.findViewHolderForAdapterPosition(count - 1).itemView;
    }

    /** Scrolls the list to its end until the screen has asked for every page. */
    static void readAll(RecyclerView rows, java.util.concurrent.Callable<Boolean> last) {
        waitFor(() -> {
            // Scrolling to the last row is what makes the screen ask for its next page.
            if (rows.getAdapter().getItemCount() > 0) rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            return last.call();
        });
    }

    void drainStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    static String text(View v) {
        // Depth-first, each TextView's text followed by a newline; other leaf views add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void olderRewardListsDropRepliesThatComeAfterTheyWereLeft() throws Exception {
        signedInDriver("09129000009");
        // A plain AppCompatActivity only hosts the two fragments, so they can be added and removed
        // on their own.
        android.support.v4.app.FragmentManager fm = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get().getSupportFragmentManager();
        Fragment received = new com.zalbeza.driver.fragments.ReceivedListFragment(), offers = new com.zalbeza.driver.fragments.OffersFragment();
        // commitNow finishes each change before the next step, so the fragments are gone before
        // any reply arrives.
        fm.beginTransaction().add(received, null).add(offers, null).commitNow();
        // the driver leaves before the replies (no connection to the older server here) come
        fm.beginTransaction().remove(received).remove(offers).commitNow();
        // Waits until each fragment's handler has a message with what -1 posted from a request
        // thread. The idle then runs those messages after the fragments were removed, and the test
        // passes if nothing throws.
        posted(ReflectionHelpers.getField(received, "handler"), -1);
        posted(ReflectionHelpers.getField(offers, "handler"), -1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
