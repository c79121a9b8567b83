/*
 * Shows one bookable class session or activity slot, loads its details, the user's and linked
 * members' bookings, strikes and debts from the booking backend, and offers booking, cart,
 * waiting-list, cancel, book-for-others, favourite, share and calendar actions. Work runs through
 * the tasks list of PendingTask values: an action or lifecycle event clears and refills it,
 * triggerPendingTasks starts the head task, and most success callbacks remove their task and call
 * it again, so requests run one at a time in order. Most error callbacks show a dialog and leave
 * their task at the head, halting the chain. Item, reservation, profile and debt results are drawn
 * by updateView from scheduleItem and the flag fields.
 */
package com.albelix.legend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.aws.SLApiClient;
import com.albelix.blClass.BLPopupDialogue;
import com.albelix.config.Config;
import com.albelix.legend.adapter.LegendFacilityPickerDialog;
import com.albelix.legend.adapter.TicketBasePriceViewAdapter;
import com.albelix.legend.api.AddToWaitingList;
import com.albelix.legend.api.ConfirmOrderApi;
import com.albelix.legend.api.LegendActivityDetailApi;
import com.albelix.legend.api.LegendAddToCart;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCancelOrderRequest;
import com.albelix.legend.api.LegendContactReservationApi;
import com.albelix.legend.api.LegendCreateCart;
import com.albelix.legend.api.LegendCurrentContactDebtApi;
import com.albelix.legend.api.LegendGetContactGroupMembers;
import com.albelix.legend.api.LegendGetReservationItemRequest;
import com.albelix.legend.api.LegendGetSingleItem;
import com.albelix.legend.api.LegendMyBookings;
import com.albelix.legend.api.LegendRemoveFromWaitListRequest;
import com.albelix.legend.api.LegendReservationRequest;
import com.albelix.legend.modal.LegendCart;
import com.albelix.legend.modal.LegendDebt;
import com.albelix.legend.modal.LegendFacility;
import com.albelix.legend.modal.LegendItemStatus;
import com.albelix.legend.modal.LegendLinkedMember;
import com.albelix.legend.modal.LegendOffer;
import com.albelix.legend.modal.LegendProfile;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.legend.modal.OrderItem;
import com.albelix.membership.MFPartnerProfileRequest;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.App;
import com.albelix.point.R;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LicenceCheckManager;
import com.albelix.utils.LicenceResponse;
import com.albelix.utils.MFBus;
import com.albelix.utils.MFFavourite;
import com.albelix.utils.Utils;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Fields such as scheduleItem, module and showCartMenu, the request codes LOGIN_REQUEST,
 * PAYMENT_REQUEST and CART_REQUEST, and helpers such as showProgressWheel, callLogin, updateCart,
 * loadCart and getLegendModule are not declared here and come from a supertype. The two
 * BLPopupDialogue.ButtonListener callbacks near the end have empty bodies.
 */
public class LegendActivityScheduleDetails extends LegendBaseActivity implements BLPopupDialogue.ButtonListener {
    private static final String TAG = LegendActivityScheduleDetails.class.getCanonicalName();

    /**
     * Request codes for startActivityForResult. REQUEST_SLOT launches the slot picker and
     * CALLED_FROM_DETAIL the attendee selection. In onActivityResult, SHARE_INTENT and
     * CALENDER_INTENT log share and calendar events whatever the result code, and a RESULT_OK for
     * REQUEST_SLOT on an activity with no reservation closes the screen.
     */
    public static final int REQUEST_DETAIL = 23;
    public static final int SHARE_INTENT = 25;
    public static final int CALENDER_INTENT = 26;
    public static final int REQUEST_SLOT = 27;
    public static final int CALLED_FROM_DETAIL = 47;

    /**
     * Full-screen message view used for load errors; showErrorMessage looks it up again from the
     * layout, and updateView hides it whenever an item is drawn.
     */
    private FlashMessage flashMessage;
    /**
     * Set by the entry action: didClickOnBook sets DIRECT_BOOK and the add-to-cart button sets
     * ADD_TO_CART. The addToCart success handler shows its confirmation toast only for
     * ADD_TO_CART, so a direct booking passes through the cart without that toast.
     */
    private LegendBookContext bookContext = LegendBookContext.ADD_TO_CART;

    /**
     * Intent extra key carrying a BookableItemType. onCreate applies it only when present;
     * otherwise the type stays CLASS, and a passed schedule item overrides it with its own type
     * either way.
     */
    public static final String LE_DETAIL_TYPE_PARCEL_KEY = "LE_DETAIL_TYPE_PARCEL_KEY";

    /**
     * Queue of work steps; the head at index 0 is what triggerPendingTasks runs next. Callbacks
     * drop finished steps with remove(Object), which removes only the first equal entry, so a step
     * queued twice, such as CreateCart in didClickOnBook, keeps its later copy for a second run.
     * The click handlers clear the list before filling it, which discards anything still waiting.
     */
    private ArrayList<PendingTask> tasks = new ArrayList<>();

    /**
     * Realm handle, reassigned from App.getRealmInstance() on each favourite lookup or change;
     * didClickOnFavorite closes it after committing.
     */
    private Realm mRealm;
    /**
     * Handler bound to the thread that creates the activity; callProfileApi uses it to run
     * loadRealmData 100 ms after a profile response.
     */
    private Handler mHandler = new Handler();
    boolean isLoading = false;
    /**
     * Cart returned by the last CreateCart step and null before it. addToCart, confirmOrder,
     * vouchersAvailable and the ConfirmOrder step all read it, so CreateCart must come before each
     * of them in the queue.
     */
    private LegendCart cart = null;
    private BookableItemType bookableItemType = BookableItemType.CLASS;
    /**
     * False until an item, activity slot or reservation load finishes, success or failure; while
     * false, updateView appends the updating notice to the price. onCreate sets it true at once
     * when no credential exists, and loginDidCompleted sets it false again before reloading.
     */
    private boolean didUpdateSession = false;
    /**
     * Used in place of the item's ids when no item was passed in: getScheduleItem sends it as the
     * class id, getActivityItem as the slot id and getReservationDetails as the reservation id,
     * and the loggers report it as sourceId.
     */
    private String itemId; //source id
    /**
     * Where the screen was opened from. onCreate maps a missing extra to LEGEND_CLASS_LIST and
     * derives isFromMyBooking and isFromCart from it.
     */
    private CalledFrom calledFrom;
    /**
     * Booking status carried in from my bookings. updateReservationStatus copies it onto
     * scheduleItem when it is not UNKNOWN, and getScheduleItem puts it back on a reloaded item for
     * guest bookings.
     */
    public LegendItemStatus bookingStatusFromMyBookings = LegendItemStatus.UNKNOWN;
    /**
     * True when a my-bookings entry was a guest booking. Such an entry gets no contactId, waits
     * for a reload before showing status and availability, and takes its ticket offer from
     * offerFromMybookings.
     */
    public boolean isGuest = false;
    /**
     * Set true once the user's and linked members' bookings for this session have been fetched;
     * from then on updateActionButtons derives the status and buttons through updateBookingStatus.
     */
    public boolean guestOrContactBooking = false;
    /**
     * True for a my-bookings entry made for a linked contact; cancelSession,
     * getCancellationMessage and getScheduleItem then act for contactId.
     */
    public boolean isContactMember = false;
    /**
     * Cleared by onActivityResult whenever another screen returns, so later redraws no longer go
     * through updateReservationStatus and the cart icon reappears.
     */
    public boolean isFromMyBooking = false;
    /**
     * Set for items opened from the cart: updateActionButtons then offers only checkout through
     * updateStatusFromCart, getStatusLicense returns false and the cart icon is hidden.
     */
    public boolean isFromCart = false;
    /**
     * Result of getStatusLicense at creation. While true, updateView skips the status branch that
     * shows the status name and at most shows the description-only branch.
     */
    public boolean isStatusLicenseEnabled = false;
    public boolean showBookForOthers = false;
    public String contactId;
    /**
     * Index of the next linked member whose reservations getGroupMembersBooking requests. It is
     * null until getLoggedUserBooking sets it to 0, so GetUserBooking must run before
     * GetContactsBooking.
     */
    public Integer memberApicallCount;
    private AppUser user;
    public AppUser legendUser;
    /**
     * False for a guest booking opened from my bookings until getScheduleItem succeeds; while
     * false, updateView hides the status block and updateSlotInfoView hides the availability text.
     */
    public Boolean updateAfterSessionApi = true;
    public boolean showBookForMe = false;
    /**
     * Attendees offered to the selection screen: the logged-in user first, then linked members,
     * then a guest entry when the item allows guests. createMembersList rebuilds it each time.
     */
    public ArrayList<LegendLinkedMember> users = new ArrayList<>();
    /**
     * Linked contact members, from getGroupMembersList or the app-wide cache;
     * getGroupMembersBooking walks it by memberApicallCount.
     */
    public ArrayList<LegendLinkedMember> linkedMembers = new ArrayList<>();
    /**
     * Bookings for this session. contactBookings collects linked members' bookings and, after
     * updateBookingStatus, the user's guest bookings; userBookings holds the user's own, filtered
     * to the item's activity.
     */
    public ArrayList<LegendScheduleItem> contactBookings = new ArrayList<>();
    public ArrayList<LegendScheduleItem> userBookings = new ArrayList<>();

    /**
     * Ticket offers passed to attendee selection; createMembersList fills the first from the
     * item's offers with guest prices merged in from the second.
     */
    public ArrayList<LegendOffer> ticketSectionsList = new ArrayList<>();
    public ArrayList<LegendOffer> ticketSectionsGuest = new ArrayList<>();
    public String memberNameFromMyBookings;
    public String lastName;
    public String firstName;
    public String birthDay;
    public String memberId;
    public String userName;
    /**
     * Single offer passed from my bookings; for a guest booking updateView makes it the item's
     * only ticket offer.
     */
    public LegendOffer offerFromMybookings;
    public LegendScheduleItem userBookingItem;

    MenuItem legend_cart_icon;

    /**
     * Parsed from the stored user metadata by loadRealmData. It drives the strike banner and stays
     * null until a profile response arrives.
     */
    public LegendProfile profile;
    /**
     * Outstanding debts from callDebtApi; a non-empty list turns on the debt banner and is handed
     * to its bottom sheet.
     */
    public ArrayList<LegendDebt> debts = new ArrayList<>();
    RelativeLayout strikeBanner;
    RelativeLayout debtBanner;

    /**
     * Reads the passed item and origin, sets the flags that decide which loads apply, queues them,
     * then starts the queue and draws what is already known. With a credential, a class or any
     * item from the class list queues GetSession, preceded by booking lookups when
     * getStatusLicense holds, while other activities queue ReservationDetails; debt follows.
     * Without a credential only the public GetSession is queued.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legend_activity_schedule_details);

        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle("");

        updateActionBar();

        strikeBanner = findViewById(R.id.strike_banner);
        debtBanner = findViewById(R.id.debt_banner);


        // May be null when only an id was passed; itemId is then read below and updateView queues
        // the load.
        scheduleItem = Parcels.unwrap(getIntent().getParcelableExtra("LegendScheduleItem.PARCEL_KEY"));
        flashMessage = (FlashMessage)findViewById(R.id.flash_message);
        // The type extra applies only when present; a passed schedule item replaces it below.
        if (getIntent().getSerializableExtra(LE_DETAIL_TYPE_PARCEL_KEY)!= null)
            bookableItemType = (BookableItemType) getIntent().getSerializableExtra(LE_DETAIL_TYPE_PARCEL_KEY);
        calledFrom = (CalledFrom) getIntent().getSerializableExtra("from");
        if (calledFrom == null) {
            calledFrom = CalledFrom.LEGEND_CLASS_LIST;
        } else if (calledFrom == CalledFrom.LEGEND_MY_BOOKINGS) {
            // An entry from my bookings keeps the contact member's name for the status texts built
            // in updateReservationStatus.
            isFromMyBooking = true;
            if (scheduleItem != null && scheduleItem.getContactMemberName() != null) {
                memberNameFromMyBookings = scheduleItem.getContactMemberName();
            }
        } else if (calledFrom == CalledFrom.CART_LIST) {
            isFromCart = true;
        }
        // A missing extra yields null, leaving offerFromMybookings null.
        try {
            offerFromMybookings = (LegendOffer) getIntent().getSerializableExtra("offerFromBookings");
        } catch (NullPointerException e) {

        }
        if (scheduleItem == null) {
            itemId = getIntent().getStringExtra("detail_view_article_id");
        } else {
            // A my-bookings entry carries its own type, guest flag, status and contact flag. Only
            // non-guest bookings get a contactId, and guest bookings hide status until a reload
            // replaces the item.
            if (isFromMyBooking) {
                bookableItemType = scheduleItem.getBookableItemType();
                isGuest = scheduleItem.isGuest;
                bookingStatusFromMyBookings = scheduleItem.bookingStatus;
                isContactMember = scheduleItem.isContactMember();
                if (!isGuest) {
                    contactId = scheduleItem.getUserId();
                }
                if (isGuest) {
                    updateAfterSessionApi = false;
                }
            } else {
                bookableItemType = scheduleItem.getBookableItemType();
                if (bookableItemType == BookableItemType.ACTIVITY) {
                    scheduleItem.didUpdateActivity = false;
                }
            }
        }
        // The status licence is computed once here; it decides whether the user's and linked
        // members' bookings are fetched before the item.
        if (hasLegendCredential()) {
            isStatusLicenseEnabled = getStatusLicense();
            // A class from my bookings still takes this branch through the CLASS test, while an
            // activity from my bookings or the cart loads its reservation instead.
            if (calledFrom == CalledFrom.LEGEND_CLASS_LIST || bookableItemType == BookableItemType.CLASS) {
                if (isStatusLicenseEnabled) {
                    addEventsForBookings();
                } else {
                    tasks.add(PendingTask.GetSession);
                }
            } else {
                tasks.add(PendingTask.ReservationDetails);
            }
            // All action buttons start hidden, so nothing bookable shows from the passed data
            // before the server answers.
            if (scheduleItem != null) {
                scheduleItem.showBook = false;
                scheduleItem.showBookGuest = false;
                scheduleItem.showCancel = false;
                scheduleItem.showAddToWaitingList = false;
                scheduleItem.showRemoveFromWaitList = false;
            }
            // The debt check is queued after the item load.
            tasks.add(PendingTask.debt);
        } else {
            // Without a credential the price is drawn without the updating notice, and only the
            // public item is fetched.
            didUpdateSession = true;
            tasks.clear();
            tasks.add(PendingTask.GetSession);
        }
        // Listeners are attached first, then the queue starts, then the passed item is drawn while
        // requests are in flight; the first item response redraws everything.
        addEvents();
        triggerPendingTasks();
        updateView();
        // Logs the screen opening with no request details.
        logClassDetailOpen(null);
    }

    /**
     * Logs a detail-open event, choosing the activity or class event type. It is called with null
     * from onCreate and with the finished request after each item load. sourceId comes from the
     * item when it has an id, otherwise from itemId, and addDetail adds item details only in the
     * first case.
     */
    private void logClassDetailOpen(BaseApiClient baseReq) {
        LegendBaseRequest request = (LegendBaseRequest) baseReq;
        KinesisEventLog logger = getEventLoggerForRequest(request);
        if (bookableItemType == BookableItemType.ACTIVITY) {
            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ACTIVITY_SLOT_ITEM_SUCCESS.getValue());
        } else {
            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_ITEM_SUCCESS.getValue());
        }

        if (scheduleItem != null && scheduleItem.getId()!=null) {
            logger.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem, baseReq, logger);
        }else{
            logger.addHeaderParam("sourceId",itemId);
        }
        logger.save();
        logger.submit();
    }

    /**
     * True only outside the cart and my bookings, for a ticketed item, when the module enables
     * ticketed guests, non-ticketed guests or contact group bookings. For example, a ticketed
     * class from the class list with only contact group bookings enabled returns true, while the
     * same class opened from my bookings returns false.
     */
    public Boolean getStatusLicense() {
        Boolean status = false;
        if (!isFromCart) {
            if ((!isFromMyBooking && scheduleItem != null && scheduleItem.getIsTicketed()) && getLegendModule() != null) {
                if (getLegendModule().getIsTicketedWithGuests() || getLegendModule().getNonTicketedWithGuests() || getLegendModule().getContactGroupBookings()) {
                    status = true;
                }
            }
        }
        return status;
    }

    /**
     * Clears earlier booking lists and queues the user's bookings, then linked members' bookings,
     * then the item. GetSession comes last so the redraw after it can see guestOrContactBooking
     * already set by the booking steps.
     */
    public void addEventsForBookings() {
        contactBookings.clear();
        userBookings.clear();
        tasks.add(PendingTask.GetUserBooking);
        tasks.add(PendingTask.GetContactsBooking);
        tasks.add(PendingTask.GetSession);
    }

    /**
     * Redraws the whole screen from scheduleItem and the flag fields. With no item it hides the
     * content and queues a load by itemId; otherwise it fills each section, then the ticket price
     * list, and finally the action buttons, which depend on flags the status routines set.
     */
    private void updateView() {
        NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.nested_view);
        if (scheduleItem == null) {

            nestedScrollView.setVisibility(View.INVISIBLE);
            if (itemId != null) {
                // An activity opened from the cart without an item queues nothing here; the queue
                // only restarts.
                if (!(bookableItemType == BookableItemType.ACTIVITY && calledFrom == CalledFrom.CART_LIST)) {
                    if (getStatusLicense()) {
                        addEventsForBookings();
                    } else {
                        tasks.add(PendingTask.GetSession);
                    }
                }
                triggerPendingTasks();
            }
            return;
        } else {
            // Example: with hidePriceIfZero on and a price of 0.0 the price row is hidden; with
            // the flag off a zero price is still shown.
            Boolean shouldShowPrice = true;
            if (getLegendModule() != null && getLegendModule().getHidePriceIfZero() && scheduleItem.getPrice() == 0d) {
                shouldShowPrice = false;
            }
            TextView strikeTextview = findViewById(R.id.strike_bannerText);
            // The strike banner is red with white text while banned and yellow with black text
            // when active strikes exist; with neither, its visibility is left as the layout has
            // it. The click listener is attached whenever a profile with strikes exists.
            if (getLegendModule() != null && getLegendModule().getShowStrikes()) {
                if (profile != null && profile.strikes != null) {
                    if (profile.strikes.currentlyBanned) {
                        strikeBanner.setVisibility(View.VISIBLE);
                        strikeBanner.setBackgroundColor(getResources().getColor(R.color.banner_red));

                        strikeTextview.setTextColor(getResources().getColor(R.color.white));
                        strikeTextview.setText(getString(R.string.legend_strike_banner));
                    } else {
                        if (profile.strikes.activeStrikesCount != 0) {
                            strikeBanner.setVisibility(View.VISIBLE);
                            strikeBanner.setBackgroundColor(getResources().getColor(R.color.banner_yellow));
                            strikeTextview.setTextColor(getResources().getColor(R.color.black));

                            strikeTextview.setText(getString(R.string.legend_strike_left_banner));
                        }
                    }
                    strikeBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // While banned, the active strike list is emptied before the sheet
                                // opens, so the sheet shows the ban without individual strikes.
                                // Any exception, such as a missing site, just skips the sheet.
                                LegendStrikeBottomSheetDialogFragment bottomSheetDialogFragment = new LegendStrikeBottomSheetDialogFragment();
                                if(profile.strikes.currentlyBanned){
                                    profile.strikes.activeStrikes.clear();
                                }
                                bottomSheetDialogFragment.strikes = profile.strikes;
                                bottomSheetDialogFragment.timeZone = scheduleItem.getSite().getTimeZone();
                                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                            } catch (Exception ex) {

                            }

                        }
                    });


                }
            }
            TextView debtTextview = findViewById(R.id.debt_bannerText);
            // Any outstanding debt shows the red debt banner; with none its visibility is left
            // unchanged. The click listener is set whenever debts are enabled and opens a sheet
            // with the list, the module and the site time zone.
            if (getLegendModule() != null && getLegendModule().getShowDebt()) {
                if(debts.size()>0){
                    debtBanner.setVisibility(View.VISIBLE);

                    debtBanner.setBackgroundColor(getResources().getColor(R.color.banner_red));
                    debtTextview.setTextColor(getResources().getColor(R.color.white));

                    debtTextview.setText(getString(R.string.legend_debt_banner_text));
                }
                debtBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            LegendDebtBottomSheetDialogFragment bottomSheetDialogFragment = new LegendDebtBottomSheetDialogFragment();
                            bottomSheetDialogFragment.debts = debts;
                            bottomSheetDialogFragment.module = getLegendModule();
                            bottomSheetDialogFragment.timeZone = scheduleItem.getSite().getTimeZone();
                            bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
                        } catch (Exception ex) {

                        }

                    }
                });
            }
            nestedScrollView.setVisibility(View.VISIBLE);
            if (flashMessage != null)
                flashMessage.hide(false);

            ImageView imageView = findViewById(R.id.legend_schedule_details_image);
            // URLs of five characters or fewer count as absent and hide the image. Glide is
            // skipped once the activity is finishing or destroyed, as Glide.with rejects a
            // destroyed activity and a late response can redraw after the screen closes.
            if (scheduleItem.imageURL != null && scheduleItem.imageURL.length()>5) {
                imageView.setVisibility(View.VISIBLE);
                Uri imageUri = Uri.parse(scheduleItem.imageURL);
                if(!isFinishing() && !isDestroyed()) {
                    Glide.with(this)
                            .load(imageUri)
                            .into(imageView);
                }
            }else{
                imageView.setVisibility(View.GONE);
            }

            TextView titleTextView = findViewById(R.id.legend_schedule_details_title);
            titleTextView.setText(scheduleItem.getTitle());

            TextView descriptionView = findViewById(R.id.description_view);
            if (scheduleItem.getDescription() != null && scheduleItem.getDescription().length() > 0) {
                descriptionView.setText(scheduleItem.getDescription());
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            // Type, facility and site names that exist are joined one per line, so all three give
            // a three-line label; with none the location group is not touched.
            List<String> descriptionList = new ArrayList<>();
            if (scheduleItem.getType() != null && scheduleItem.getType().getName()!=null)
                descriptionList.add(scheduleItem.getType().getName());
            if (scheduleItem.getFacility() != null && scheduleItem.getFacility().getName()!=null)
                descriptionList.add(scheduleItem.getFacility().getName());
            if(scheduleItem.getSite()!=null && scheduleItem.getSite().getName()!=null)
                descriptionList.add(scheduleItem.getSite().getName());
            if(descriptionList.size() > 0) {
                String descriptionText = TextUtils.join("\n", descriptionList);
                setIconAndLabelForGroup(findViewById(R.id.group_location), R.drawable.ic_location_on_black_24dp, descriptionText);

            }
            ViewGroup groupType = findViewById(R.id.group_type);

            ViewGroup leaderGroup = findViewById(R.id.group_leader);
            String leaderString = null;
            List<String> leaderList = new ArrayList<>();
            // Leader names are joined with commas; with no leaders the group is hidden.
            if(scheduleItem.getLeaders().size()>0){
                for(int i=0; i<scheduleItem.getLeaders().size(); i++){
                    leaderList.add(scheduleItem.getLeaders().get(i).getName());
                }

                leaderString = TextUtils.join(", ",leaderList);

            }
            if(leaderString != null) {
                setIconAndLabelForGroup(leaderGroup, R.drawable.ic_person_black_24dp, leaderString);
                leaderGroup.setVisibility(View.VISIBLE);
            } else {
                leaderGroup.setVisibility(View.GONE);
            }

            ViewGroup durationGroup = findViewById(R.id.group_duration);
            String durationString = scheduleItem.getDurationToDisplay();
            // Duration needs a display string, a loaded module and hideDuration off.
            if(durationString != null && getLegendModule() != null && !getLegendModule().getHideDuration()) {
                setIconAndLabelForGroup(durationGroup, R.drawable.ic_av_timer_black_24dp, durationString);
                durationGroup.setVisibility(View.VISIBLE);

            } else {
                durationGroup.setVisibility(View.GONE);
            }

            ViewGroup priceGroup = findViewById(R.id.group_price);
            TextView priceDescriptionView = (TextView) findViewById(R.id.price_description);
            TextView bookingRate = (TextView) findViewById(R.id.member_rate_message);
            TextView memberPriceLabel = findViewById(R.id.member_price_message);
            // The price row is for non-ticketed items only; ticketed prices appear in the ticket
            // price list further down.
            if (shouldShowPrice && scheduleItem.getPriceToDisplay() != null && !scheduleItem.getIsTicketed()) {
                // Until a session reload has finished, the price carries a grey, slightly smaller
                // notice. For a price text of 5 characters both spans run from index 5 to the end,
                // covering the two spaces and the notice.
                if (didUpdateSession) {
                    setIconAndLabelForGroup(priceGroup, R.drawable.paper_money, scheduleItem.getPriceToDisplay());
                    // The member rate message is made visible only once the session has been
                    // reloaded; while updating it keeps its previous state.
                    bookingRate.setVisibility(View.VISIBLE);
                } else {
                    String priceWithNotice = scheduleItem.getPriceToDisplay() + "  " + getText(R.string.updating_text);
                    Spannable priceSpannable = new SpannableString(priceWithNotice);
                    priceSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_grey)), scheduleItem.getPriceToDisplay().length(), priceWithNotice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceSpannable.setSpan(new RelativeSizeSpan(0.92f), scheduleItem.getPriceToDisplay().length(), priceWithNotice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    setIconAndAttributedLabelForGroup(priceGroup, R.drawable.paper_money, priceSpannable);
                }
                priceDescriptionView.setText(scheduleItem.getPriceDescription());
                priceDescriptionView.setVisibility(View.GONE);

            } else {
                priceDescriptionView.setVisibility(View.GONE);
                priceGroup.setVisibility(View.GONE);
                bookingRate.setVisibility(View.GONE);
            }
            // With no activity the type group keeps its previous state.
            if(scheduleItem.getActivity()!=null)
                setIconAndLabelForGroup(groupType, R.drawable.ic_folder_open_black_24dp, scheduleItem.getActivity().getName());

            updateHorizontalButtons();

            updateSlotInfoView();
            updatePriceInfoView();

            ViewGroup statusWrapper = findViewById(R.id.status_wrapper);
            ViewGroup baseTicketPriceWrapper = findViewById(R.id.base_price_wrapper);

            // Three cases: a known status with a display name shows the status name, colour and
            // description unless the status licence is on or a guest reload is pending; otherwise
            // a description alone shows without the name; otherwise the block is hidden.
            if (scheduleItem.getBookingStatus() != LegendItemStatus.UNKNOWN && scheduleItem.getBookingStatusDisplayName() != null && !isStatusLicenseEnabled && updateAfterSessionApi) {
                statusWrapper.setVisibility(View.VISIBLE);
                TextView statusLabel = (TextView) findViewById(R.id.status_label);
                statusLabel.setBackgroundColor(scheduleItem.getBookingStatusBgDetailColor());

                TextView status = findViewById(R.id.status);
                status.setVisibility(View.VISIBLE);
                status.setText(scheduleItem.getBookingStatusDisplayName());

                TextView statusDescription = (TextView) findViewById(R.id.status_description);
                statusDescription.setText(scheduleItem.getStatusDesc());
            } else if (scheduleItem.getStatusDesc() != null && updateAfterSessionApi) {
                statusWrapper.setVisibility(View.VISIBLE);
                TextView statusLabel = (TextView) findViewById(R.id.status_label);
                statusLabel.setBackgroundColor(scheduleItem.getBookingStatusBgDetailColor());

                TextView status = findViewById(R.id.status);
                status.setVisibility(View.GONE);
                TextView statusDescription = (TextView) findViewById(R.id.status_description);
                statusDescription.setText(scheduleItem.getStatusDesc());
            } else {
                statusWrapper.setVisibility(View.GONE);
            }
            // A guest booking from my bookings shows only the offer it was booked with.
            if (isFromMyBooking && isGuest && offerFromMybookings!=null) {
                scheduleItem.clearOfferForTicket();
                scheduleItem.setOfferForTicket(offerFromMybookings);
            }
            Boolean isTicketed = scheduleItem.getIsTicketed();
            Boolean hasOffers = false;
            // An own booking from my bookings lists the item's general offers; every other case
            // lists the ticket offers.
            if(isFromMyBooking && !isGuest) {
                hasOffers = !scheduleItem.getOffers().isEmpty();
            } else {
                hasOffers = !scheduleItem.getOffersForTicket().isEmpty();
            }
            Boolean isTicketedWithGuestFlag = getLegendModule().getIsTicketedWithGuests();
            Boolean isReserved = scheduleItem.bookingStatus == LegendItemStatus.RESERVED;
            Boolean isBooked = scheduleItem.bookingStatus == LegendItemStatus.BOOKED;
            Boolean isBookedFromClassList = isBooked && calledFrom == CalledFrom.LEGEND_CLASS_LIST;
             // The ticket price list appears for ticketed items with offers when ticketed guest
             // booking is enabled, except for items from the cart, reserved items and booked items
             // opened from the class list.
             if (isTicketed && hasOffers && isTicketedWithGuestFlag && !isFromCart && !isReserved && !isBookedFromClassList) {
                 RecyclerView ticketPriceRecyclerView = findViewById(R.id.ticket_price_recycler_view);
                 TicketBasePriceViewAdapter ticketPriceListAdapter = new TicketBasePriceViewAdapter(this);
                 ticketPriceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                 ticketPriceRecyclerView.setAdapter(ticketPriceListAdapter);
                 if(isFromMyBooking && !isGuest) {
                     ticketPriceListAdapter.setData(scheduleItem.getOffers());
                 } else {
                     ticketPriceListAdapter.setData(scheduleItem.getOffersForTicket());
                 }
                 baseTicketPriceWrapper.setVisibility(View.VISIBLE);
                 // A booked item from my bookings hides the member price label above the list.
                 if (isFromMyBooking && isBooked) {
                     memberPriceLabel.setVisibility(View.GONE);
                 } else {
                     memberPriceLabel.setVisibility(View.VISIBLE);
                 }

             } else {
                 baseTicketPriceWrapper.setVisibility(View.GONE);
             }
            // Buttons come last because the status routines they call may change the show flags.
            updateActionButtons();

        }
    }

    /**
     * Rebuilds the two main buttons. It hides both, lets the origin's status routine adjust the
     * show flags, then collects candidates in priority order and fills the slots in that order,
     * tagging each with its MAIN_ACTION_BUTTON_ value for didClickOnMainActionButton. Only two
     * slots exist, so the flags must yield at most two entries.
     */
    public void updateActionButtons() {
        int[] mainBtnIds = {R.id.action_button_1, R.id.action_button_2};
        for (int i = 0; i < 2; i++) {
            Button btn = (Button) findViewById(mainBtnIds[i]);
            btn.setVisibility(View.GONE);
        }

        // Origin decides the status routine: the cart forces checkout, my bookings sets the
        // booking text, and fetched member bookings recount the status; otherwise the item's own
        // flags stand.
        if (isFromCart) {
            updateStatusFromCart();
        } else if (isFromMyBooking) {
            updateReservationStatus();
        } else if (guestOrContactBooking) {
            updateBookingStatus();
        }

        ArrayList<ActionButtonModal> modalList = new ArrayList<>();
        if (scheduleItem.showCancel) {

            modalList.add(new ActionButtonModal(MAIN_ACTION_BUTTON_CANCEL, R.drawable.gs_cancel_button_bg, R.string.activity_booking_cancel_button));
        }
        if (scheduleItem.showCheckout) {

            modalList.add(new ActionButtonModal(MAIN_ACTION_BUTTON_CHECKOUT, R.drawable.gs_book_button_bg, R.string.legend_checkout_button_label));
        }
        if (scheduleItem.showRemoveFromWaitList) {
            modalList.add(new ActionButtonModal(MAIN_ACTION_BUTTON_REMOVE_FROM_WAITING_LIST, R.drawable.gs_cancel_button_bg, R.string.legend_remove_from_waiting_list_button_label));
        }
        if (scheduleItem.showAddToWaitingList) {
            modalList.add(new ActionButtonModal(MAIN_ACTION_BUTTON_ADD_TO_WAITING_LIST, R.drawable.gs_pay_button_bg, R.string.legend_add_to_waiting_list_button_label));
        }
        // Book for others is the button for a ticketed item that allows both booking and guest
        // booking, and appears only if no cancel, checkout or waiting-list button was chosen.
        if (scheduleItem.getIsTicketed() && scheduleItem.showBook && scheduleItem.showBookGuest && (getLegendModule().getIsTicketedWithGuests()) && modalList.size() == 0) {
            modalList.add(new ActionButtonModal(MAIN_ACTION_BUTTON_BOOK_FOR_OTHERS, R.drawable.gs_book_button_bg, R.string.legend_book_button_label));
        }

        //not ticketed
        if (modalList.size() == 0) {
            // Add to cart appears only when no other button was chosen and the item is bookable,
            // priced above zero and non-ticketed with the cart menu on; it uses the theme's plain
            // ripple background with black text.
            if (scheduleItem.showBook && scheduleItem.getPrice()> 0.0 && showCartMenu && !scheduleItem.getIsTicketed()) {
                TypedArray rippleAttributes = obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.selectableItemBackground});
                int rippleBackgroundResource = rippleAttributes.getResourceId(0, 0);
                rippleAttributes.recycle();
                modalList.add(new ActionButtonModal(MAIN_ACTION_BUTTON_ADD_TO_CART, rippleBackgroundResource, R.string.legend_add_to_cart_button_label, R.color.black));
            }

        }
        // Buy now is appended for any bookable non-ticketed item. Example: a priced, bookable,
        // non-ticketed item with no other flags yields Add to cart in the first slot and Buy now
        // in the second.
        if (scheduleItem.showBook && !scheduleItem.getIsTicketed()) {
            modalList.add(new ActionButtonModal(MAIN_ACTION_BUTTON_BOOK, R.drawable.gs_book_button_bg, R.string.legend_buy_now_button_label));
        }

        int i = 0;
        for (ActionButtonModal a : modalList) {
            Button btn = (Button) findViewById(mainBtnIds[i]);
            btn.setBackgroundResource(a.bgResource);
            btn.setText(a.title);
            btn.setTag(a.tag);
            btn.setTextColor(Utils.getColorFromResource(a.textColor));
            btn.setVisibility(View.VISIBLE);

            // When showBook is also on, the remove-from-waiting-list button wraps its text; every
            // other button shares the row by weight, 6 for book against 5 for the rest, so next to
            // Add to cart the book button takes 6/11 of the width.
            if (scheduleItem.showRemoveFromWaitList && scheduleItem.showBook && a.tag == MAIN_ACTION_BUTTON_REMOVE_FROM_WAITING_LIST) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                btn.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                if (a.tag == MAIN_ACTION_BUTTON_BOOK) {
                    params.weight = 6;
                } else {
                    params.weight = 5;
                }
                btn.setLayoutParams(params);
            }
            i++;
        }

    }

    /**
     * Items opened from the cart can only be checked out: checkout is forced on, cancel and book
     * off, and the status texts and reserved colour are set directly, overwriting what updateView
     * wrote earlier in the same redraw.
     */
    public void updateStatusFromCart() {
        scheduleItem.showCheckout = true;
        scheduleItem.showCancel = false;
        scheduleItem.showBook = false;
        TextView status = findViewById(R.id.status);
        TextView statusLabel = (TextView) findViewById(R.id.status_label);
        TextView statusDesc = (TextView) findViewById(R.id.status_description);
        status.setText("Reserved");
        statusDesc.setText("You have reserved this session");
        statusLabel.setBackgroundColor(getResources().getColor(R.color.legend_status_reserved_bg));
    }

    /**
     * The favourite toggle is dimmed and unclickable unless the item has an activity and the
     * module defines favourite filters; otherwise its checked state mirrors the Realm lookup in
     * isFavourite. The calendar button is dimmed only without an item.
     */
    public void updateHorizontalButtons() {
        //favourites
        ToggleButton favButton = (ToggleButton) findViewById(R.id.favourites_button);
        if (scheduleItem.getActivity() == null || getLegendModule().getFavouriteFilters() == null || getLegendModule().getFavouriteFilters().isEmpty()) {
            favButton.setAlpha(0.6f);
            favButton.setClickable(false);
        } else {
            favButton.setAlpha(1.0f);
            favButton.setClickable(true);
            if (isFavourite() != null) {
                favButton.setChecked(true);
            } else {
                favButton.setChecked(false);
            }
        }

        //datetime
        Button datetimeButton = (Button) findViewById(R.id.add_to_calendar_button);
        if (scheduleItem == null) {
            datetimeButton.setAlpha(0.5f);
            datetimeButton.setClickable(false);
        } else {
            datetimeButton.setAlpha(1.0f);
            datetimeButton.setClickable(true);
        }


    }

    /**
     * Draws the time section. The pick-another-slot button is only for bookable activities, the
     * facility selector only when the item lists facilities, and the availability text is hidden
     * while a guest reload is pending; date, day and availability strings are rendered as HTML.
     */
    private void updateSlotInfoView() {
        ViewGroup slotInfoWrapper = (ViewGroup) findViewById(R.id.time_info_group);
        View slotBorder = findViewById(R.id.time_info_bottom_border);

        Button buttonPickSlot = (Button) findViewById(R.id.pick_another_slot);

        ViewGroup facilitySelector = (ViewGroup) findViewById(R.id.facility_selector);
        View facilityBorder = findViewById(R.id.fac_selector_bottom_border);
        TextView selectedFacility = (TextView) findViewById(R.id.selected_facility);

        slotInfoWrapper.setVisibility(View.VISIBLE);
        slotBorder.setVisibility(View.VISIBLE);

        if (scheduleItem.isShowBook() && bookableItemType == BookableItemType.ACTIVITY) {
            buttonPickSlot.setVisibility(View.VISIBLE);
        } else {
            buttonPickSlot.setVisibility(View.GONE);
        }

        if (scheduleItem.getAvailableFacilities().size() > 0) {
            facilitySelector.setVisibility(View.VISIBLE);
            facilityBorder.setVisibility(View.VISIBLE);

            // With no selection the label keeps its previous text.
            if (scheduleItem.getSelectedFacility() != null) {
                selectedFacility.setText(scheduleItem.getSelectedFacility().getName());
            }
        } else {
            facilitySelector.setVisibility(View.GONE);
            facilityBorder.setVisibility(View.GONE);
        }
        TextView datetimeView = findViewById(R.id.date_and_time_view);
        datetimeView.setText(Html.fromHtml(scheduleItem.getDateAndTimeToDisplay()));
        TextView dayView = findViewById(R.id.day_view);
        dayView.setText(Html.fromHtml(scheduleItem.getDay()));
        TextView availabilityView = findViewById(R.id.availability_view);
        String availabilityText = scheduleItem.getAvailabilityInfo(getLegendModule().getShowWaitListDetail());
        if (availabilityText != null && updateAfterSessionApi) {
            availabilityView.setText(Html.fromHtml(availabilityText));
            availabilityView.setVisibility(View.VISIBLE);
        } else {
            availabilityView.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps the price info section hidden in every case.
     */
    private void updatePriceInfoView() {
        ViewGroup priceInfoWrapper = (ViewGroup) findViewById(R.id.price_info_view_wrapper);
        View priceBorder = findViewById(R.id.price_info_bottom_border);
        priceInfoWrapper.setVisibility(View.GONE);
        priceBorder.setVisibility(View.GONE);
    }

    /**
     * Fills a row layout that holds views with ids label and icon, and makes the row visible.
     */
    private void setIconAndLabelForGroup(ViewGroup group, int iconResource, String label) {
        TextView labelView = (TextView) group.findViewById(R.id.label);
        labelView.setText(label);
        group.setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) group.findViewById(R.id.icon);
        icon.setImageResource(iconResource);
    }

    /**
     * Same as setIconAndLabelForGroup but sets the text as SPANNABLE so the colour and size spans
     * are kept.
     */
    private void setIconAndAttributedLabelForGroup(ViewGroup group, int iconResource, Spannable label) {
        TextView labelView = (TextView) group.findViewById(R.id.label);
        labelView.setText(label, TextView.BufferType.SPANNABLE);
        group.setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) group.findViewById(R.id.icon);
        icon.setImageResource(iconResource);
    }

    /**
     * Reacts to any screen returning here. Every return clears isFromMyBooking; RESULT_OK reloads
     * the item or its reservation plus debts, payment and cart returns refresh the cart, and the
     * attendee-screen result code reloads as well. The checks are independent, so one return can
     * match several, and a later one replaces the queue built by an earlier one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        isFromMyBooking = false;
        // Request LOGIN_REQUEST is ignored entirely.
        if (requestCode == LOGIN_REQUEST) {
            return;
        }
        // Result code 5 only flags the bookings list for refresh and falls through to the other
        // checks.
        if (resultCode == 5) {
            MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
        }
        if (resultCode == RESULT_OK) {
            tasks.clear();
            // An activity with a reservation reloads the reservation. An activity without one
            // returning RESULT_OK from the slot picker closes this screen; the debt task below is
            // still queued and started.
            if (bookableItemType == BookableItemType.ACTIVITY && scheduleItem != null) {
                if (scheduleItem.getReservationId() != null) {
                    tasks.add(PendingTask.ReservationDetails);
                } else if (requestCode == REQUEST_SLOT) {
                    finish();
                }
            } else {
                if(getStatusLicense()) {
                    addEventsForBookings();
                } else {
                    tasks.add(PendingTask.GetSession);
                }
            }
            tasks.add(PendingTask.debt);
            triggerPendingTasks();
        }
        // Request PAYMENT_REQUEST triggers the rating event only on RESULT_OK but refreshes the cart
        // on any result.
        if (requestCode == PAYMENT_REQUEST){
            if (resultCode == RESULT_OK) {
                didTriggerAppRatingEvent("AFTER_SUCCESSFULL_BOOKING", this);
            }
            updateCart();
        }
        // Request CART_REQUEST refreshes the cart and reloads the item, whatever the result.
        if(requestCode == CART_REQUEST){
            updateCart();
            tasks.clear();
            if(getStatusLicense()) {
                addEventsForBookings();
            } else {
                tasks.add(PendingTask.GetSession);
            }
            triggerPendingTasks();
        }
        // Result code UPDATE_AFTER_ATTENDEE_SCREEN from any request refreshes the cart and reloads
        // the item.
        if(resultCode == LegendAttendeeSelectionActivity.UPDATE_AFTER_ATTENDEE_SCREEN){
           updateCart();
            tasks.clear();
            if(getStatusLicense()) {
                addEventsForBookings();
            } else {
                tasks.add(PendingTask.GetSession);
            }
            triggerPendingTasks();
        }
        // Share and calendar returns are logged whatever the result code; a share also counts
        // toward the app rating prompt.
        switch (requestCode) {
            case SHARE_INTENT:
                sendSuccessShareEvent();
                didTriggerAppRatingEvent("AFTER_SUCCESSFULL_SHARE", this);
                break;
            case CALENDER_INTENT:
                sendSuccessCalenderEvent();
                break;
        }
    }

    /**
     * True when any cart item carries at least one voucher; cart must not be null.
     */
    private boolean vouchersAvailable(){
        for(OrderItem orderItem: cart.getItems()){
            if(orderItem.getVouchers().size()>0){
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the head task without removing it; the started request's callback removes it and
     * calls back in. An empty queue hides the progress wheel and ends the chain.
     */
    private void triggerPendingTasks() {
        if (tasks.size() == 0) {
            hideProgressWheel(false);
            return;
        }

        PendingTask next = tasks.get(0);


        // Only LicenceCheck and GetSession may run without a credential. Any other step opens
        // login and leaves the queue as it is; loginDidCompleted then replaces it with a reload,
        // so the action must be tapped again.
        if (next == PendingTask.LicenceCheck || next == PendingTask.GetSession || hasLegendCredential()) {
            // no login needed
        } else {
            callLogin();
            return;
        }

        switch (next) {
            case ReserveItem:
                callReservationApi();
                showProgressWheel();
                break;
            case LicenceCheck:
                showProgressWheel();
                callLicenceCheckApi();
                break;
            case CreateCart:
                createCart();
                showProgressWheel();
                break;
            case AddToCart:
                addToCart();
                showProgressWheel();
                break;
            // The progress wheel is hidden before choosing. With no cart items, no vouchers and no
            // cart credit, a priced item opens payment and a free one is confirmed directly, or
            // gets the disabled popup on KitKat and older; otherwise the cart screen opens. Only
            // the direct confirm removes this step, through its callback.
            case ConfirmOrder:
                hideProgressWheel(true);
                if (cart.getItems().size() <= 0 && !vouchersAvailable() && !cart.isCreditAvailable()) {
                    if (scheduleItem.getPrice() > 0.0) {
                        openPaymentView();
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                    } else {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            showConfirmDisabledPopup();
                        } else {
                            confirmOrder();
                            showProgressWheel();
                        }
                    }
                } else {
                    loadCart();
                }
                break;
            case debt:
                showProgressWheel();
                callDebtApi();
                break;
            case BookForOthers:
                showProgressWheel();
                directToAttendeeSelection();
                break;
            // Contact member and contact booking requests start without showing the progress wheel
            // here.
            case GetContactMembers:
                getGroupMembersList();
                break;
            case GetUserBooking:
                showProgressWheel();
                getLoggedUserBooking(false);
                break;
            case GetContactsBooking:
                getGroupMembersBooking();
                break;

            // The item type picks the class or activity-slot endpoint; the profile request is sent
            // alongside and takes no part in the queue.
            case GetSession:
                showProgressWheel();
                if (bookableItemType == BookableItemType.CLASS) {
                    getScheduleItem();
                    callProfileApi();
                } else {
                    getActivityItem();
                    callProfileApi();
                }
                break;
            case Cancel:
                cancelSession();
                showProgressWheel();
                break;
            case ReservationDetails:
                getReservationDetails();
                showProgressWheel();
                break;
            case GetCancelMessage:
                getCancellationMessage();
                showProgressWheel();
                break;
            case AddToWaitingList:
                addToWaitingList();
                showProgressWheel();
                break;
            case RemoveFromWaitList:
                removeFromWaitList();
                showProgressWheel();
                break;
            // Recounts the status from fetched bookings without a request.
            case UpdateStatusMessage:
                updateBookingStatus();
                break;


        }
    }

    /**
     * Steps that may be queued. Only the values with a case in triggerPendingTasks start anything
     * there; any other value at the head would start nothing and, with no callback to remove it,
     * keep the queue waiting.
     */
    public enum PendingTask {
        CreateCart, AddToCart, GetSession, UpdateStatusMessage, GetUserBooking, GetContactsBooking, ConfirmOrder, Pay, Cancel, ReservationDetails, GetCancelMessage, UpdatePrice, AddToCalendar, Share,
        UpdateView, AddToWaitingList, RemoveFromWaitList, ReserveItem, LicenceCheck, GetDebtItem, debt, BookForOthers, BookForMe, Navigation, GetContactMembers,GetMemberPrice, UpdateAttendeeView, None
    }

    /**
     * How a booking flow entered the cart; see bookContext.
     */
    public enum LegendBookContext {
        ADD_TO_CART, DIRECT_BOOK
    }

    /**
     * Kind of item shown: a CLASS session loads by item id, an ACTIVITY slot by slot id or by
     * reservation.
     */
    public enum BookableItemType {
        CLASS, ACTIVITY
    }

    /**
     * Origin screen, passed in the from extra.
     */
    public enum CalledFrom {
        LEGEND_CLASS_LIST, LEGEND_MY_BOOKINGS, CART_LIST
    }

    /**
     * Builds the booking queue. A priced class or any activity goes through the cart: licence
     * check, create cart, add the item, reload, create the cart again so ConfirmOrder sees the
     * addition, confirm, reload. For a class priced 10 that is LicenceCheck, CreateCart,
     * AddToCart, GetSession, CreateCart, ConfirmOrder, GetSession. A free class only checks the
     * licence, reserves and reloads.
     */
    private void didClickOnBook() {
        tasks.clear();
        if (scheduleItem.getPrice() > 0.0d || bookableItemType == BookableItemType.ACTIVITY) {
            tasks.add(PendingTask.LicenceCheck);
            tasks.add(PendingTask.CreateCart);
            tasks.add(PendingTask.AddToCart);
            if (bookableItemType == BookableItemType.ACTIVITY) {
                tasks.add(PendingTask.ReservationDetails);
            } else {
                tasks.add(PendingTask.GetSession);
            }
            tasks.add(PendingTask.CreateCart);
            tasks.add(PendingTask.ConfirmOrder);
            if (bookableItemType == BookableItemType.ACTIVITY) {
                tasks.add(PendingTask.ReservationDetails);
            } else {
                tasks.add(PendingTask.GetSession);
            }
            bookContext = LegendBookContext.DIRECT_BOOK;
        } else {
            tasks.add(PendingTask.LicenceCheck);
            tasks.add(PendingTask.ReserveItem);
            tasks.add(PendingTask.GetSession);
        }
        triggerPendingTasks();
    }

    /**
     * Starts book-for-others. Linked members are fetched only when contact group bookings are on
     * and the app-wide cache is empty; otherwise the cached list is taken at once, before the
     * attendee screen opens.
     */
    private void didClickOnBookForOthers() {
        tasks.clear();
        tasks.add(PendingTask.LicenceCheck);
        if (getLegendModule() != null && getLegendModule().getContactGroupBookings() && App.instance().getLegendContactMembers().isEmpty()) {
            tasks.add(PendingTask.GetContactMembers);
        } else {
            linkedMembers = App.instance().getLegendContactMembers();
        }
        tasks.add(PendingTask.BookForOthers);
        triggerPendingTasks();
    }

    /**
     * Joining the waiting list needs a licence check, and the item reload afterwards redraws the
     * buttons.
     */
    private void didClickOnAddToWaitingList() {
        tasks.clear();
        tasks.add(PendingTask.LicenceCheck);
        tasks.add(PendingTask.AddToWaitingList);
        tasks.add(PendingTask.GetSession);
        triggerPendingTasks();
    }

    /**
     * Leaving the waiting list skips the licence check and reloads the item afterwards.
     */
    private void didClickOnRemoveFromWaitingList() {
        tasks.clear();
        tasks.add(PendingTask.RemoveFromWaitList);
        tasks.add(PendingTask.GetSession);
        triggerPendingTasks();
    }

    /**
     * Cancel waits on the user: GetCancelMessage shows a confirmation and only its Yes button
     * removes that step, letting Cancel run. The reload after it includes member bookings when the
     * status licence applies.
     */
    public void didClickOnCancelBooking() {
        tasks.clear();
        tasks.add(PendingTask.GetCancelMessage);
        tasks.add(PendingTask.Cancel);
        if (getStatusLicense()) {
            addEventsForBookings();
        } else {
            tasks.add(PendingTask.GetSession);
        }
        triggerPendingTasks();
    }

    /**
     * Prepares attendees and ticket offers, then removes BookForOthers before launching, leaving
     * the queue empty while the attendee screen is open; its result returns to onActivityResult
     * under CALLED_FROM_DETAIL.
     */
    private void directToAttendeeSelection() {
        AppUser userModal = getLegendUser();
        if (userModal != null)
            createMembersList(userModal);
        hideProgressWheel(true);
        tasks.remove(PendingTask.BookForOthers);

        Intent intent = new Intent(this, LegendAttendeeSelectionActivity.class);
        intent.putExtra(MODULE_PARCEL_KEY, Parcels.wrap(LegendModule.class, getModule()));
        intent.putExtra("ticketSectionsList", ticketSectionsList);
        intent.putExtra("attendeeList", users);
        intent.putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, scheduleItem));
        intent.putExtra("isFromDetail",true);
        startActivityForResult(intent, CALLED_FROM_DETAIL);
    }

    /**
     * Builds users and the ticket offer list. The offer part runs even without a user: each of the
     * item's offers is replaced by a new LegendOffer whose guest price comes from the guest offer
     * with the same ticket type id. For example, an offer of type T and a guest offer of type T
     * priced 15 yield an offer with guest price 15; with no match the guest price stays as
     * constructed.
     */
    private void createMembersList(AppUser userModal) {
        if (userModal != null) {
            ArrayList<LegendLinkedMember> legendMemberList = new ArrayList<>();
            legendMemberList.add(new LegendLinkedMember(userModal));
            if (!linkedMembers.isEmpty()) {
                legendMemberList.addAll(linkedMembers);
            }
            // The guest entry is a blank member whose first name is the guest label.
            if (scheduleItem.allowGuestBooking) {
                LegendLinkedMember legendLinkedMember = new LegendLinkedMember();
                legendLinkedMember.setFirstName(getString(R.string.legend_guest_label));
                legendMemberList.add(legendLinkedMember);
            }
            users = legendMemberList;
        }
        ticketSectionsList = scheduleItem.getOffers();
        ticketSectionsGuest = scheduleItem.getOffersForGuest();
        for (int i = 0; i < ticketSectionsList.size(); i++) {
            LegendOffer ticketOffer = new LegendOffer(ticketSectionsList.get(i));
            for (int j = 0; j < ticketSectionsGuest.size(); j++) {
                // Objects.equals also treats two null ticket type ids as a match.
                if (Objects.equals(ticketOffer.getTicketTypeId(), ticketSectionsGuest.get(j).getTicketTypeId())) {
                    ticketOffer.setGuestPrice(ticketSectionsGuest.get(j).getPrice());
                }
            }
            ticketSectionsList.set(i, ticketOffer);
        }
    }

    /**
     * Fetches linked contact members. A non-empty result replaces linkedMembers and the app-wide
     * cache; success and failure both remove the step and continue, so attendee selection still
     * opens after a failure, with whatever linkedMembers held.
     */
    public void getGroupMembersList() {
        LegendGetContactGroupMembers getContactGroupMembers = new LegendGetContactGroupMembers(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<LegendGetContactGroupMembers>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendGetContactGroupMembers response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!response.linkedMembers.isEmpty()) {
                            linkedMembers = response.linkedMembers;
                            App.instance().setLegendContactMembers(linkedMembers);
                        }
                        // The event is logged with a null sourceId and a fixed HTTP status of 200.
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_CONTACT_GROUP_MEMBERS_SUCCESS.getValue());
                        logger.addApiParam("url", request.getUrl());
                        logger.addHeaderParam("sourceId", null);
                        logger.addApiParam("duration", request.getExecutionTime());
                        logger.addApiParam("success", true);
                        logger.addApiParam("httpStatus", 200);
                        logger.save();
                        logger.submit();
                        tasks.remove(PendingTask.GetContactMembers);
                        triggerPendingTasks();


                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {

                        showErrorDialog(error);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_CONTACT_GROUP_MEMBERS_FAILURE.getValue());
                        logger.setApiError(error);
                        logger.addApiParam("url", request.getUrl());
                        logger.addHeaderParam("sourceId", null);
                        logger.addApiParam("duration", request.getExecutionTime());
                        logger.save();
                        logger.submit();
                        tasks.remove(PendingTask.GetContactMembers);
                        triggerPendingTasks();

                    }
                });
            }
        });
        // Each request in this class carries the module's provider id as providerId before fire().
        getContactGroupMembers.providerId = getModule().getProviderIdAsString();
        getContactGroupMembers.fire();
    }

    /**
     * Adds the item to the current cart. A class is sent by its item id; an activity as a slot
     * object with the slot id and a facility list from the selected facility, else the first
     * available facility, else none. On success the returned reservation id is stored on the item,
     * updateCart runs and the queue continues; on failure the queue halts at AddToCart.
     */
    private void addToCart() {
        final LegendAddToCart addToCartApi = new LegendAddToCart(Config.getInstance().getLegendBaseUrl(), cart.getId(), bookableItemType, new BaseApiClient.Listener<LegendAddToCart>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendAddToCart response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tasks.remove(PendingTask.AddToCart);
                        scheduleItem.setReservationId(response.reservationIdentifier);
                        updateCart();
                        if (bookContext == LegendBookContext.ADD_TO_CART) {
                            Toast t = Toast.makeText(LegendActivityScheduleDetails.this, getString(R.string.legend_add_to_cart_success_message), Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.CENTER, 0, 0);
                            t.show();
                        }
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        if (bookableItemType == BookableItemType.CLASS) {
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_CLASS_TO_CART_SUCCESS.getValue());
                        } else {
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_ACTIVITY_TO_CART_SUCCESS.getValue());
                        }
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        }
                        // Cart and cart item ids are added to the event, which is saved here
                        // without submit.
                        logger.addHeaderParam("cartId", cart.getId());
                        logger.addHeaderParam("cartItemId", response.id);
                        logger.save();
                        triggerPendingTasks();
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressWheel(true);
                        // ERROR_USER_REMOVED while no credential remains drops the queue and reloads
                        // the public session.
                        if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                            userRemovedForcefully();
                        }
                        showErrorDialog(error);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        if (bookableItemType == BookableItemType.CLASS) {
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_CLASS_TO_CART_FAILURE.getValue());
                        } else {
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_ACTIVITY_TO_CART_FAILURE.getValue());
                        }
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        }
                        logger.setApiError(error);
                        logger.addHeaderParam("cartId", cart.getId());
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        if (bookableItemType == BookableItemType.CLASS) {
            addToCartApi.addParam("identifier", scheduleItem.getId());
        } else {
            JSONObject slot = new JSONObject();
            try {
                slot.put("identifier", scheduleItem.getSlot().getId());
                if (scheduleItem.getSelectedFacility() != null) {
                    // A selected facility may cover several ids, all sent in one array.
                    JSONArray facilityIds = new JSONArray(scheduleItem.getSelectedFacility().getFacilityIds());
                    slot.put("facility", facilityIds);
                } else {
                    // Without a selection the first available facility is sent as a single object
                    // holding its identifier.
                    if (scheduleItem.getAvailableFacilities().size() > 0) {
                        JSONObject facilityJSON = new JSONObject();
                        facilityJSON.put("identifier", scheduleItem.getAvailableFacilities().get(0).getIdentifier());
                        JSONArray facilities = new JSONArray();
                        facilities.put(facilityJSON);
                        slot.put("facility", facilities);
                    }
                }
                addToCartApi.addParam("slot", slot);
            } catch (JSONException e) {
                // A JSON failure is only printed, and the request goes out without a slot.
                e.printStackTrace();
            }

        }
        addToCartApi.bookableItemType = bookableItemType;
        addToCartApi.providerId = getModule().getProviderIdAsString();
        addToCartApi.fire();
    }

    /**
     * Requests a cart; the response replaces cart, the queue continues and the options menu is
     * rebuilt. Failure leaves CreateCart at the head and stops the queue.
     */
    private void createCart() {
        final LegendCreateCart createCartApi = new LegendCreateCart(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<LegendCart>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendCart response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        cart = response;
                        tasks.remove(PendingTask.CreateCart);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CREATE_CART_SUCCESS.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        }
                        logger.addHeaderParam("cartId", cart.getId());
                        logger.save();
                        triggerPendingTasks();
                        invalidateOptionsMenu();
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressWheel(true);
                        if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                            userRemovedForcefully();
                        }
                        showErrorDialog(error);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CREATE_CART_FAILURE.getValue());
                        logger.setApiError(error);
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        }
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        createCartApi.providerId = getModule().getProviderIdAsString();
        createCartApi.fire();
    }

    /**
     * Reserves a free class directly with order status Active. Success shows the order-placed
     * popup and continues with the queued reload; failure halts the queue.
     */
    private void callReservationApi() {
        final LegendReservationRequest reservationRequest = new LegendReservationRequest(Config.getInstance().getLegendBaseUrl(), scheduleItem.id, new BaseApiClient.Listener<LegendReservationRequest>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendReservationRequest response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tasks.remove(PendingTask.ReserveItem);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_RESERVE_ITEM_SUCCESS.getValue());
                        logger.addHeaderParam("sourceId", scheduleItem.id);
                        logger.addHeaderParam("reservationId", response.reservationId);
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            addDetail(scheduleItem, request, logger);
                        }
                        showSuccessWithOptionsPopUp(R.string.legend_place_order_success_title, R.string.legend_place_order_success_message, true);
                        logger.save();
                        logger.submit();
                        triggerPendingTasks();
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressWheel(true);
                        if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                            userRemovedForcefully();
                        }
                        showErrorDialog(error);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_RESERVE_ITEM_FAILURE.getValue());
                        logger.addHeaderParam("sourceId", scheduleItem.getId());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            addDetail(scheduleItem, request, logger);
                        }
                        logger.setApiError(error);
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        reservationRequest.addParam("orderStatus", "Active");
        reservationRequest.providerId = getModule().getProviderIdAsString();
        reservationRequest.fire();
    }

    /**
     * Confirms the current cart as an active order, reached from the ConfirmOrder step for a
     * zero-priced item. Success shows the order-placed popup, continues the queue and calls
     * updateCart; failure halts at ConfirmOrder.
     */
    private void confirmOrder() {
        final ConfirmOrderApi api = new ConfirmOrderApi(Config.getInstance().getLegendBaseUrl(), cart.getId(),
                new BaseApiClient.Listener<ConfirmOrderApi>() {
                    @Override
                    public void onSuccessResponse(BaseApiClient request, ConfirmOrderApi response) {
                        LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                            public void run() {
                                tasks.remove(PendingTask.ConfirmOrder);
                                KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                                logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CONFIRM_SUCCESS.getValue());
                                // The cart id is logged as sourceId, with the cart's item count.
                                logger.addHeaderParam("sourceId", cart.getId());
                                logger.addHeaderParam("cartItemsCount", cart.getItems().size());
                                if (scheduleItem != null && scheduleItem.getId() !=null) {
                                    addDetail(scheduleItem, request, logger);
                                }
                                showSuccessWithOptionsPopUp(R.string.legend_place_order_success_title, R.string.legend_place_order_success_message, true);
                                logger.save();
                                logger.submit();
                                triggerPendingTasks();
                                updateCart();
                                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                            }
                        });
                    }

                    @Override
                    public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                        LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressWheel(true);
                                if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                                    userRemovedForcefully();
                                }
                                showErrorDialog(error);
                                KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                                logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CONFIRM_FAILURE.getValue());
                                logger.addHeaderParam("sourceId", cart.getId());
                                logger.addHeaderParam("cartItemsCount", cart.getItems().size());
                                if (scheduleItem != null && scheduleItem.getId() !=null) {
                                    addDetail(scheduleItem, request, logger);
                                }
                                logger.setApiError(error);
                                logger.save();
                                logger.submit();
                            }
                        });
                    }
                });
        api.addParam("orderStatus", "Active");
        api.providerId = getModule().getProviderIdAsString();
        api.fire();
    }

    /**
     * Adds the item to its waiting list. Success continues to the reload, rebuilds the menu and
     * shows a popup; failure halts at AddToWaitingList.
     */
    private void addToWaitingList() {
        AddToWaitingList addToWaitingList = new AddToWaitingList(Config.getInstance().getLegendBaseUrl(), scheduleItem.getId(), new BaseApiClient.Listener<AddToWaitingList>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, AddToWaitingList response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tasks.remove(PendingTask.AddToWaitingList);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_TO_WAITLIST_SUCCESS.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            logger.addHeaderParam("bookingId", response.id);
                            addDetail(scheduleItem, request, logger);
                        }
                        logger.save();
                        triggerPendingTasks();
                        invalidateOptionsMenu();
                        showSuccessWithOptionsPopUp(R.string.legend_add_to_waitlist_success_title, R.string.legend_add_to_waitlist_success_message, false);
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);

                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressWheel(true);
                        if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                            userRemovedForcefully();
                        }
                        showErrorDialog(error);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_TO_WAITLIST_FAILURE.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        }
                        logger.setApiError(error);
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        addToWaitingList.providerId = getModule().getProviderIdAsString();
        addToWaitingList.fire();
    }

    /**
     * Cancels the reservation, acting for contactId when the booking belongs to a contact member.
     * A cancelled activity shows a dialog whose OK closes the screen and does not resume the
     * queue; a class shows the result, resumes with the queued reload and calls updateCart.
     */
    private void cancelSession() {
        String cancelMemberId = null;
        if (isContactMember) {
            cancelMemberId = contactId;
        }
        final LegendCancelOrderRequest cancelRequest = new LegendCancelOrderRequest(Config.getInstance().getLegendBaseUrl(), scheduleItem.getReservationId(), cancelMemberId, new BaseApiClient.Listener<LegendCancelOrderRequest>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendCancelOrderRequest response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tasks.remove(PendingTask.Cancel);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CANCEL_SUCCESS.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("bookingId", scheduleItem.getReservationId());
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        }
                        logger.save();

                        if (bookableItemType == BookableItemType.ACTIVITY) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LegendActivityScheduleDetails.this);
                            dialogBuilder.setTitle(R.string.legend_cancel_order_success_title);
                            dialogBuilder.setMessage(R.string.legend_cancel_order_success_message);
                            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            dialogBuilder.show();
                        } else {
                            showDialog(getString(R.string.legend_cancel_order_success_title), getString(R.string.legend_cancel_order_success_message));
                            triggerPendingTasks();
                            updateCart();
                        }
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressWheel(true);
                        if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                            userRemovedForcefully();
                        }
                        showErrorDialog(error);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CANCEL_FAILURE.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("bookingId", scheduleItem.getReservationId());
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        }
                        logger.setApiError(error);
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        cancelRequest.addParam("reservationStatus", "Cancelled");
        cancelRequest.providerId = getModule().getProviderIdAsString();
        cancelRequest.fire();
    }

    /**
     * Removes the user from the item's waiting list by item and reservation ids. Success removes
     * the step, continues with the reload and shows the result; failure halts.
     */
    private void removeFromWaitList() {
        LegendRemoveFromWaitListRequest removeFromWaitListRequest = new LegendRemoveFromWaitListRequest(Config.getInstance().getLegendBaseUrl(), scheduleItem.getId(), scheduleItem.getReservationId(), new BaseApiClient.Listener<LegendRemoveFromWaitListRequest>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendRemoveFromWaitListRequest response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The wheel is hidden before continuing; the queued reload shows it again.
                        hideProgressWheel(true);
                        tasks.remove(PendingTask.RemoveFromWaitList);
                        triggerPendingTasks();
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                        showDialog(getString(R.string.legend_remove_from_waitlist_success_title), getString(R.string.legend_remove_from_waitlist_success_message));
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_REMOVE_FROM_WAITLIST_SUCCESS.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        } else {
                            logger.addHeaderParam("sourceId", itemId);
                        }
                        logger.addHeaderParam("bookingId", scheduleItem.getReservationId());
                        logger.addApiParam("url", request.getUrl());
                        logger.addApiParam("duration", request.getExecutionTime());
                        logger.addApiParam("success", true);
                        logger.addApiParam("httpStatus", 200);
                        logger.save();
                        logger.submit();
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressWheel(true);
                        if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                            userRemovedForcefully();
                        }
                        showErrorDialog(error);
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_REMOVE_FROM_WAITLIST_FAILURE.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        } else {
                            logger.addHeaderParam("sourceId", itemId);
                        }
                        logger.addHeaderParam("bookingId", scheduleItem.getReservationId());
                        logger.setApiError(error);
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        removeFromWaitListRequest.providerId = getModule().getProviderIdAsString();
        removeFromWaitListRequest.fire();
        showProgressWheel();
    }

    /**
     * Calendar and share links come from the class endpoint for classes and the slot endpoint for
     * activities; the first argument differs for the two actions.
     */
    public void didClickOnAddToCalender(View view) {
        if (bookableItemType == BookableItemType.CLASS) {
            getShareUrl("add_to_calendar", "/legend/createDeepLink");
        } else {
            getShareUrl("add_to_calendar", "/legend/createActivitySlotDeepLink");
        }
    }
    /**
     * An activity without a slot falls back to the class endpoint when sharing.
     */
    public void didClickOnShareButton(View view) {
        if (bookableItemType == BookableItemType.CLASS) {
            getShareUrl("share", "/legend/createDeepLink");
        } else {
            if(scheduleItem.getSlot() != null) {
                getShareUrl("share", "/legend/createActivitySlotDeepLink");
            }else{
                getShareUrl("share", "/legend/createDeepLink");
            }
        }
    }



    /**
     * Loads an activity slot by the item's slot id, or by itemId when no slot is known. Success
     * replaces scheduleItem with the response, redraws and continues; failure shows a full-screen
     * message with retry if nothing was loaded yet, else a dialog, and leaves GetSession at the
     * head.
     */
    private void getActivityItem() {
        String slotId;
        if (scheduleItem != null && scheduleItem.getSlot() != null) {
            slotId = scheduleItem.getSlot().getId();
        } else {
            slotId = itemId;
        }
        LegendActivityDetailApi detailApi = new LegendActivityDetailApi(Config.getInstance().getLegendBaseUrl(), slotId, new BaseApiClient.Listener<LegendScheduleItem>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendScheduleItem response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // didUpdateSession is set before the redraw so the price loses its
                        // updating notice.
                        didUpdateSession = true;
                        scheduleItem = response;
                        tasks.remove(PendingTask.GetSession);
                        if (scheduleItem != null) {
                            updateView();
                        }
                        hideProgressWheel(true);
                        logClassDetailOpen(request);
                        triggerPendingTasks();
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable()  {
                    public void run() {
                        didUpdateSession = true;
                        hideProgressWheel(true);
                        if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                            userRemovedForcefully();
                        }
                        if (scheduleItem == null) {
                            //not loaded yet
                            showErrorMessage(error.getTitle(), error.getDescription(), true);
                        } else {
                            //partial load
                            showErrorDialog(error);
                        }
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.setApiError(error);
                        if (bookableItemType == BookableItemType.ACTIVITY) {
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ACTIVITY_SLOT_ITEM_FAILURE.getValue());
                        } else {
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_ITEM__ERROR.getValue());
                        }
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        } else {
                            logger.addHeaderParam("sourceId", itemId);
                        }
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        detailApi.providerId = getModule().getProviderIdAsString();
        detailApi.fire();
        showProgressWheel();
    }

    /**
     * Loads a class by its id, or by itemId when no item is held, sending X-On-Behalf-Of with
     * contactId for a contact member's booking. Success replaces scheduleItem, ends any pending
     * guest wait and continues the queue; failure is handled as in getActivityItem.
     */
    private void getScheduleItem() {
        String classId;
        if (scheduleItem != null) {
            classId = scheduleItem.getId();
        } else {
            classId = itemId;
        }
        LegendGetSingleItem legendGetSingleItem = new LegendGetSingleItem(Config.getInstance().getLegendBaseUrl(), classId, new BaseApiClient.Listener<LegendScheduleItem>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendScheduleItem response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        didUpdateSession = true;
                        // A guest booking keeps the status from my bookings, which the reloaded
                        // item would otherwise replace.
                        if (isGuest) {
                            response.bookingStatus = bookingStatusFromMyBookings;
                        }
                        scheduleItem = response;
                        // Any successful reload ends the guest wait, so status and availability
                        // show again.
                        updateAfterSessionApi = true;
                        tasks.remove(PendingTask.GetSession);
                        if (scheduleItem != null) {
                            updateView();
                        }
                        hideProgressWheel(true);
                        logClassDetailOpen(request);
                        triggerPendingTasks();
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        didUpdateSession = true;
                        hideProgressWheel(true);
                        if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                            userRemovedForcefully();
                        }
                        if (scheduleItem == null) {
                            //not loaded yet
                            showErrorMessage(error.getTitle(), error.getDescription(), true);
                        } else {
                            //partial load
                            showErrorDialog(error);
                        }
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.setApiError(error);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_ITEM__ERROR.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        } else {
                            logger.addHeaderParam("sourceId", itemId);
                        }
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        legendGetSingleItem.providerId = getModule().getProviderIdAsString();
        if(isContactMember){
            legendGetSingleItem.addHeader("X-On-Behalf-Of", contactId);
        }
        legendGetSingleItem.fire();
        showProgressWheel();
    }
    /**
     * Called when an error reports the user removed and no credential is left: the queue becomes a
     * single public reload and the menu is rebuilt.
     */
    public void userRemovedForcefully(){
        tasks.clear();
        tasks.add(PendingTask.GetSession);
        triggerPendingTasks();
        invalidateOptionsMenu();
    }

    /**
     * Fetches up to 100 of the user's bookings between the item's start and end times and keeps
     * those for the item's activity. Both outcomes set memberApicallCount to 0 and take
     * linkedMembers from the cache if empty; with no linked members the contact step is dropped
     * and guestOrContactBooking set, otherwise the queue moves on to fetch them. A
     * NullPointerException while building the request, such as with no item, is caught and nothing
     * is sent.
     */
    public void getLoggedUserBooking(Boolean showProgress) {
        try {
            if (showProgress) {
                showProgressWheel();
            }
            LegendMyBookings myBookingsRequest = new LegendMyBookings(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<ArrayList<LegendScheduleItem>>() {
                @Override
                public void onSuccessResponse(BaseApiClient request, ArrayList<LegendScheduleItem> response) {
                    LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (response.size() > 0) {
                                userBookings = response;
                                // Bookings of other activities in the same time window are dropped
                                // by comparing activity identifiers.
                                String activityId = scheduleItem.getActivity().getIdentifier();
                                userBookings = userBookings.stream().filter(item -> item.getActivity().getIdentifier().equals(activityId)).collect(Collectors.toCollection(ArrayList::new));
                            }
                            tasks.remove(PendingTask.GetUserBooking);
                            if (linkedMembers.isEmpty()) {
                                linkedMembers = App.instance().getLegendContactMembers();
                            }
                            memberApicallCount = 0;
                            // memberApicallCount was just set to 0, so this test reduces to
                            // whether linkedMembers is empty.
                            if (linkedMembers.isEmpty() || memberApicallCount >= linkedMembers.size()) {
                                tasks.remove(PendingTask.GetContactsBooking);
                                guestOrContactBooking = true;
                                triggerPendingTasks();
                            } else {
                                triggerPendingTasks();
                            }
                            KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_MY_BOOKINGS_API_SUCCESS.getValue());
                            logger.addHeaderParam("sourceId", null);
                            logger.addApiParam("url", request.getUrl());
                            logger.addApiParam("duration", request.getExecutionTime());
                            logger.addApiParam("success", true);
                            logger.addApiParam("httpStatus", 200);
                            logger.save();
                            logger.submit();
                        }
                    });
                }

                @Override
                public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                    LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (linkedMembers.isEmpty()) {
                                linkedMembers = App.instance().getLegendContactMembers();
                            }
                            tasks.remove(PendingTask.GetUserBooking);
                            memberApicallCount = 0;
                            if (linkedMembers.isEmpty() || memberApicallCount >= linkedMembers.size()) {
                                tasks.remove(PendingTask.GetContactsBooking);
                                guestOrContactBooking = true;
                                triggerPendingTasks();
                            } else {
                                triggerPendingTasks();
                            }
                            KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                            logger.setApiError(error);
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_MY_BOOKINGS_API_FAILURE.getValue());
                            logger.addHeaderParam("sourceId", null);
                            logger.addApiParam("duration", request.getExecutionTime());
                            logger.addApiParam("url", request.getUrl());
                            logger.save();
                            logger.submit();
                        }
                    });
                }
            });
            myBookingsRequest.setRequestMethod(0);
            // Times are sent in UTC as year-month-day, a T, hours:minutes:seconds and a numeric
            // offset, which is +0000 here.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            myBookingsRequest.addParam("startDateTime", f.format(scheduleItem.getStartTime()));
            myBookingsRequest.addParam("endDateTime", f.format(scheduleItem.getEndTime()));
            myBookingsRequest.addParam("pageSize", 100);
            myBookingsRequest.providerId = getModule().getProviderIdAsString();
            myBookingsRequest.reservationForFacilityUseEnabled = getModule().isActivityLicenesedForMyBookings();
            myBookingsRequest.fire();
        }catch (NullPointerException ex){

        }
    }

    @Override
    public LegendModule getModule() {
        return (LegendModule) super.getModule();
    }

    /**
     * Writes status text for an entry from my bookings when its status is known. Guests get guest
     * texts, no book or cancel, and checkout while reserved; contact bookings name the member; own
     * bookings get the plain text. An UNKNOWN status leaves the item untouched.
     */
    public void updateReservationStatus() {
        TextView statusMessage = findViewById(R.id.status_description);
        if (bookingStatusFromMyBookings != LegendItemStatus.UNKNOWN) {
            scheduleItem.bookingStatus = bookingStatusFromMyBookings;
            if (isGuest) {
                if (bookingStatusFromMyBookings == LegendItemStatus.BOOKED) {
                    scheduleItem.setStatusDesc(getString(R.string.legend_guest_booked_status_message));
                } else if (bookingStatusFromMyBookings == LegendItemStatus.RESERVED) {
                    scheduleItem.setStatusDesc(getString(R.string.legend_guest_reserved_status_message));
                }
                scheduleItem.showBook = false;
                scheduleItem.showCancel = false;
                if (scheduleItem.bookingStatus == LegendItemStatus.RESERVED) {
                    scheduleItem.showCheckout = true;
                }
            } else if (isContactMember && memberNameFromMyBookings != null) {
                if (bookingStatusFromMyBookings == LegendItemStatus.BOOKED) {
                    String statusString = "You have booked this session for " + memberNameFromMyBookings;
                    scheduleItem.setStatusDesc(statusString);
                } else if (bookingStatusFromMyBookings == LegendItemStatus.RESERVED) {
                    String statusString = "You have reserved this session for " + memberNameFromMyBookings;
                    scheduleItem.setStatusDesc(statusString);
                }
            } else {
                if (bookingStatusFromMyBookings == LegendItemStatus.BOOKED) {
                    scheduleItem.setStatusDesc("You have booked this session");
                } else if (bookingStatusFromMyBookings == LegendItemStatus.RESERVED) {
                    scheduleItem.setStatusDesc("You have reserved this session");
                }
            }
        }
    }

    /**
     * Fetches reservations for one linked member per call, indexed by memberApicallCount. On
     * success the count grows, and while members remain the step stays at the head, so
     * triggerPendingTasks calls here again for the next one. For three members the calls use
     * indexes 0, 1 and 2; after the third, the collected bookings are filtered to the item's
     * activity and the step ends. An error ends the step at once, keeping the bookings gathered so
     * far and leaving guestOrContactBooking unchanged.
     */
    public void getGroupMembersBooking() {
        if (linkedMembers.isEmpty()) {
            tasks.remove(PendingTask.GetContactsBooking);
            triggerPendingTasks();
            return;
        }
        String memberIdentifier = linkedMembers.get(memberApicallCount).getIdentifier();
        LegendContactReservationApi getContactReservationApi = new LegendContactReservationApi(Config.getInstance().getLegendBaseUrl(), memberIdentifier, new BaseApiClient.Listener<ArrayList<LegendScheduleItem>>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, ArrayList<LegendScheduleItem> response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        memberApicallCount = memberApicallCount + 1;
                        if (response.size() > 0) {
                            // Results accumulate across members and are filtered only after the
                            // last one.
                            contactBookings.addAll(response);
                        }
                        if (memberApicallCount >= linkedMembers.size()) {
                            tasks.remove(PendingTask.GetContactsBooking);
                            String activityId = scheduleItem.getActivity().getIdentifier();
                            contactBookings = contactBookings.stream().filter(item -> item.getActivity().getIdentifier().equals(activityId)).collect(Collectors.toCollection(ArrayList::new));
                            guestOrContactBooking = true;
                            triggerPendingTasks();
                        } else {
                            triggerPendingTasks();
                        }
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CONTACTS_RESERVATIONS_API_SUCCESS.getValue());
                        logger.addHeaderParam("sourceId", null);
                        logger.addApiParam("url", request.getUrl());
                        logger.addApiParam("duration", request.getExecutionTime());
                        logger.addApiParam("success", true);
                        logger.addApiParam("httpStatus", 200);
                        logger.save();
                        logger.submit();
                    }
                });
            }
            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tasks.remove(PendingTask.GetContactsBooking);
                        triggerPendingTasks();
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.setApiError(error);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CONTACTS_RESERVATIONS_API_FAILURE.getValue());
                        logger.addHeaderParam("sourceId", null);
                        logger.addApiParam("duration", request.getExecutionTime());
                        logger.addApiParam("url", request.getUrl());
                        logger.save();
                        logger.submit();
                    }
                });
            }
        });
        getContactReservationApi.setRequestMethod(0);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        getContactReservationApi.addParam("startDateTime", f.format(scheduleItem.getStartTime()));
        getContactReservationApi.addParam("endDateTime", f.format(scheduleItem.getEndTime()));
        getContactReservationApi.addParam("pageSize", 100);
        getContactReservationApi.providerId = getModule().getProviderIdAsString();
        isLoading = true;
        getContactReservationApi.fire();
    }

    /**
     * Combines the user's and linked members' bookings into a status. Guest bookings move from
     * userBookings into contactBookings and are then removed from userBookings, so a later redraw
     * does not add them twice. Example: the user booked and one contact booked gives bookedCount 2
     * and the status Booked for you and others, with cancel hidden and the text pointing to My
     * Bookings.
     */
    public void updateBookingStatus() {
        Integer bookedCount = 0, reservedCount = 0;
        Boolean isBookedBySelf = false, isBookedByOthers = false, isReservedBySelf = false, isReservedByOthers = false;
        TextView status = findViewById(R.id.status);
        TextView statusLabel = (TextView) findViewById(R.id.status_label);
        TextView statusDesc = (TextView) findViewById(R.id.status_description);
        ViewGroup statusWrapper = (ViewGroup) findViewById(R.id.status_wrapper);

        // Only the first non-guest booking counts as the user's own.
        LegendScheduleItem loggedInUserBookings = userBookings
                .stream()
                .filter(booking -> !(booking.isGuest))
                .findFirst()
                .orElse(null);

        ArrayList<LegendScheduleItem> guestBooking = userBookings.stream().filter(booking -> booking.isGuest).collect(Collectors.toCollection(ArrayList::new));
        if (!guestBooking.isEmpty()) {
            contactBookings.addAll(guestBooking);
        }
        userBookings.removeIf(booking -> booking.isGuest);
        if (loggedInUserBookings != null) {
            if (loggedInUserBookings.bookingStatus == LegendItemStatus.BOOKED) {
                bookedCount++;
                isBookedBySelf = true;
            } else if (loggedInUserBookings.bookingStatus == LegendItemStatus.RESERVED) {
                reservedCount++;
                isReservedBySelf = true;
            }
        }
        if (!contactBookings.isEmpty()) {
            for (LegendScheduleItem contactBooking : contactBookings) {
                if (contactBooking.bookingStatus == LegendItemStatus.BOOKED) {
                    isBookedByOthers = true;
                    bookedCount++;
                } else if (contactBooking.bookingStatus == LegendItemStatus.RESERVED) {
                    isReservedByOthers = true;
                    reservedCount++;
                }
            }
        }
        String statusText = "";
        String descriptionText = "";
        // Bookings outrank reservations: once anything is booked, checkout is hidden, the label
        // takes the available colour and reservations no longer shape the text. Cancel is offered
        // only when the user alone holds the booking.
        if (bookedCount > 0) {
            scheduleItem.showCheckout = false;
            statusLabel.setBackgroundColor(getResources().getColor(R.color.gs_slots_availability_available));
            if (isBookedBySelf && isBookedByOthers) {
                scheduleItem.showCancel = false;
                statusText = "Booked for you and others";
                descriptionText = "You have booked this session" + "\nTotal booked : " + bookedCount + " tickets" + "\nThis booking can be managed in My Bookings";
            } else if (isBookedBySelf) {
                scheduleItem.showCancel = true;
                statusText = "Booked";
                descriptionText = "You have booked this session";
            } else {
                scheduleItem.showCancel = false;
                statusText = "Booked for others";
                if (isReservedBySelf){
                    scheduleItem.showBook = false;
                }else{
                    scheduleItem.showBook = true;
                }
                descriptionText = "Total booked : " + bookedCount;
                if (bookedCount > 1) {
                    descriptionText += " tickets" + "\nThis booking can be managed in My Bookings";
                } else {
                    descriptionText += " ticket" + "\nThis booking can be managed in My Bookings";
                }
            }
        } else if (reservedCount > 0) {
            // With reservations only, booking is closed and checkout opened; the singular and
            // plural rule for others matches the booked case.
            statusLabel.setBackgroundColor(getResources().getColor(R.color.legend_status_reserved_bg));
            scheduleItem.showBook = false;
            scheduleItem.showCheckout = true;
            if (isReservedBySelf && isReservedByOthers) {
                statusText = "Reserved for you and others";
                descriptionText = "You have reserved this session" + "\nTotal reserved : " + reservedCount + " tickets";
            } else if (isReservedBySelf) {
                statusText = "Reserved";
                descriptionText = "You have reserved this session";
            } else {
                statusText = "Reserved for others";
                descriptionText = "Total reserved : " + reservedCount;
                if (reservedCount > 1) {
                    descriptionText += " tickets";
                } else {
                    descriptionText += " ticket";
                }
            }
        }
        // With no counted bookings both texts stay empty, so the item's own status name and
        // description are shown.
        if (!statusText.isEmpty()) {
            status.setText(statusText);
        } else {
            status.setText(scheduleItem.getBookingStatusDisplayName());
        }
        if (!descriptionText.isEmpty()) {
            statusDesc.setText(descriptionText);
        } else {
            statusDesc.setText(scheduleItem.getStatusDesc());
        }
        status.setVisibility(View.VISIBLE);
        statusWrapper.setVisibility(View.VISIBLE);
    }

    // Action-bar creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.legend_login_menu, menu);
        return true;
    }

    /**
     * Runs again after invalidateOptionsMenu; the cart icon is hidden for items opened from my
     * bookings or the cart.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenuColor(menu);
        legend_cart_icon = menu.findItem(R.id.legend_cart);
        if (isFromMyBooking || isFromCart) {
            legend_cart_icon.setVisible(false);
        } else {
            legend_cart_icon.setVisible(true);
        }
        return true;
    }

    /**
     * Home closes the screen and login opens the login flow; every selection still reaches the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.login:
                callLogin();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches click handlers. Both main buttons go through didClickOnMainActionButton, which acts
     * on the tag updateActionButtons put on them; the favourite button is disabled only for a
     * loaded item without an activity when no favourite filters exist.
     */
    private void addEvents() {
        ((Button) findViewById(R.id.action_button_1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnMainActionButton(v);
            }
        });
        ((Button) findViewById(R.id.action_button_2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnMainActionButton(v);
            }
        });
        Button shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnShareButton(null);
            }
        });
        shareButton.setAlpha(1.0f);
        shareButton.setClickable(true);
        Button addToCalenderButton = (Button) findViewById(R.id.add_to_calendar_button);
        addToCalenderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnAddToCalender(null);
            }
        });
        Button favButton = (Button) findViewById(R.id.favourites_button);
        if ((scheduleItem != null && scheduleItem.getActivity() == null) && (getLegendModule().getFavouriteFilters() == null || getLegendModule().getFavouriteFilters().isEmpty())) {
            favButton.setEnabled(false);
        } else {
            favButton.setEnabled(true);
        }
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnFavorite();
            }
        });

        Button pickAnotherSlot = (Button) findViewById(R.id.pick_another_slot);
        pickAnotherSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnPickAnotherSlot();
            }
        });

        ((ViewGroup) findViewById(R.id.facility_selector)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnFacSelector();
            }
        });
    }

    /**
     * Opens the facility picker with the item's available facilities, first removing any fragment
     * tagged dialog, and puts the transaction on the back stack.
     */
    private void didClickOnFacSelector() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        LegendFacilityPickerDialog dialogFragment = LegendFacilityPickerDialog.newInstance(scheduleItem.getAvailableFacilities());
        dialogFragment.show(ft, "LegendFacilityPickerDialog");
    }

    /**
     * Shows the chosen name and stores the choice; an identifier of 0 clears the selection, so
     * addToCart falls back to the first available facility.
     */
    public void didSelectFacility(LegendFacility selectedFacility) {
        TextView selectedFacilityView = (TextView) findViewById(R.id.selected_facility);
        selectedFacilityView.setText(selectedFacility.getName());
        if (!selectedFacility.getIdentifier().equalsIgnoreCase("0")) {
            scheduleItem.setSelectedFacility(selectedFacility);
        } else {
            scheduleItem.setSelectedFacility(null);
        }
    }

    /**
     * Opens the slot picker with the current item and module; on a RESULT_OK return,
     * onActivityResult reloads the reservation or closes this screen.
     */
    private void didClickOnPickAnotherSlot() {
        Intent i = new Intent(this, LegendSlotPickerActivity.class);
        i.putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, scheduleItem));
        i.putExtra(MODULE_PARCEL_KEY, Parcels.wrap(LegendModule.class, getModule()));
        i.putExtra("fromDetail",true);
        startActivityForResult(i, REQUEST_SLOT);

    }

    /**
     * Shows the full-screen message with whichever texts are given; the retry button hides it and
     * calls updateView, which re-queues the load when only an id is held.
     */
    private void showErrorMessage(String error, String subText, boolean addRefresh) {
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        if (error != null) {
            flashMessage.setTitleText(error);
        }
        if (subText != null) {
            flashMessage.setSubTitleText(subText);
        }
        if (addRefresh) {
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage message) {
                    flashMessage.hide(true);
                    updateView();
                }
            });
        } else {
            flashMessage.hideButton();
        }
        flashMessage.present();
    }

    /**
     * Loads a reservation by the item's reservation id, or by itemId when no item is held, passing
     * contactId, which is refreshed from the item for a contact member. The current slot is copied
     * onto the returned item before it replaces scheduleItem; then the screen redraws and the
     * queue continues. Error code 1008 closes the screen without logging; other errors show a
     * dialog and halt.
     */
    private void getReservationDetails() {
        String reservationId = "";
        if (scheduleItem != null) {
            reservationId = scheduleItem.getReservationId();
            if(isContactMember){
                contactId = scheduleItem.getUserId();
            }
        } else {
            reservationId = itemId;
        }
        LegendGetReservationItemRequest legendGetReservationItemRequest = new LegendGetReservationItemRequest(Config.getInstance().getLegendBaseUrl(), reservationId, contactId, new BaseApiClient.Listener<LegendGetReservationItemRequest>() {
            @Override
            public void onSuccessResponse(BaseApiClient request, LegendGetReservationItemRequest response) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tasks.remove(PendingTask.ReservationDetails);
                        if (scheduleItem != null) {
                            response.scheduleItem.setSlot(scheduleItem.getSlot());
                        }
                        scheduleItem = response.scheduleItem;
                        didUpdateSession = true;
                        hideProgressWheel(true);
                        updateView();
                        triggerPendingTasks();
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_RESERVATION_DETAILS_SUCCESS.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, logger);
                        } else {
                            logger.addHeaderParam("sourceId", itemId);
                        }
                        logger.addApiParam("duration", request.getExecutionTime());
                        logger.addApiParam("url", request.getUrl());
                        logger.addApiParam("success", true);
                        logger.addApiParam("httpStatus", 200);
                        logger.save();
                        logger.submit();
                    }
                });
            }

            @Override
            public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (1008 == error.getCode()) {
                            finish();
                        } else {
                            hideProgressWheel(true);
                            if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                                userRemovedForcefully();
                            }
                            showErrorDialog(error);
                            KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                            logger.setApiError(error);
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_RESERVATION_DETAILS_FAILURE.getValue());
                            if (scheduleItem != null && scheduleItem.getId()!=null) {
                                logger.addHeaderParam("sourceId", scheduleItem.getId());
                                addDetail(scheduleItem, request, logger);
                            } else {
                                logger.addHeaderParam("sourceId", itemId);
                            }
                            didUpdateSession = true;
                            logger.save();
                            logger.submit();
                        }
                    }
                });
            }
        });
        legendGetReservationItemRequest.providerId = getModule().getProviderIdAsString();
        legendGetReservationItemRequest.fire();
        showProgressWheel();
    }

    /**
     * Gets the cancellation notice. A cached message is shown at once; otherwise it is fetched
     * from the reservation and stored on the item. Neither path removes GetCancelMessage here; the
     * Yes button in showCancelMessage does.
     */
    private void getCancellationMessage() {
        String memberId = null;
        if (isContactMember) {
            memberId = contactId;
        }
        if (scheduleItem.getCancelMessage() != null) {
            showCancelMessage();
        } else {
            LegendGetReservationItemRequest reservationItemRequest = new LegendGetReservationItemRequest(Config.getInstance().getLegendBaseUrl(), scheduleItem.getReservationId(), memberId, new BaseApiClient.Listener<LegendGetReservationItemRequest>() {
                @Override
                public void onSuccessResponse(BaseApiClient request, LegendGetReservationItemRequest response) {
                    LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // The fetched message is stored on the item, so a second cancel on
                            // this screen skips the request.
                            scheduleItem.setCancelMessage(response.userMessage);
                            showCancelMessage();
                            hideProgressWheel(true);
                            KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CANCELLATION_USER_MESSAGE_SUCCESS.getValue());
                            if (scheduleItem != null && scheduleItem.getId()!=null) {
                                logger.addHeaderParam("sourceId", scheduleItem.getId());
                                addDetail(scheduleItem, request, logger);
                            } else {
                                logger.addHeaderParam("sourceId", itemId);
                            }
                            logger.addApiParam("duration", request.getExecutionTime());
                            logger.addApiParam("url", request.getUrl());
                            logger.addApiParam("success", true);
                            logger.addApiParam("httpStatus", 200);
                            logger.save();
                            logger.submit();
                        }
                    });
                }

                @Override
                public void onErrorResponse(BaseApiClient request, MFResponseError error) {
                    LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgressWheel(true);
                            if(error.getCode() == LegendBaseRequest.ERROR_USER_REMOVED && !hasLegendCredential()){
                                userRemovedForcefully();
                            }
                            showErrorDialog(error);
                            KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                            logger.setApiError(error);
                            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CANCELLATION_USER_MESSAGE_FAILURE.getValue());
                            if (scheduleItem != null && scheduleItem.getId()!=null) {
                                logger.addHeaderParam("sourceId", scheduleItem.getId());
                                addDetail(scheduleItem, request, logger);
                            } else {
                                logger.addHeaderParam("sourceId", itemId);
                            }
                            logger.save();
                            logger.submit();
                        }
                    });
                }
            });
            reservationItemRequest.providerId = getModule().getProviderIdAsString();
            reservationItemRequest.fire();
            showProgressWheel();
        }
    }
    /**
     * Asks for confirmation. A missing or empty notice uses the plain title and message; otherwise
     * the notice is inserted into the implication message. Yes removes GetCancelMessage and lets
     * Cancel run; No does nothing and leaves the queue waiting.
     */
    private void showCancelMessage() {
        String message = getString(R.string.legend_cancel_msg_areyousure);
        String title = getString(R.string.legend_cancel_title_with_no_implication);
        if (scheduleItem.getCancelMessage() != null && scheduleItem.getCancelMessage().length() > 0) {
            message = String.format(getString(R.string.legend_cancel_msg_with_implication), scheduleItem.getCancelMessage());
            title = getString(R.string.legend_cancel_title_with_implication);
        }
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.legend_cancel_button_areyousure_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        tasks.remove(PendingTask.GetCancelMessage);
                        triggerPendingTasks();
                    }
                })
                .setNegativeButton(R.string.legend_cancel_button_areyousure_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * After login, drops the cached contact members, refetches members and profile, and rebuilds
     * the queue as onCreate does with a credential, debt last. didUpdateSession goes back to false
     * so the price shows the updating notice until the reload arrives.
     */
    @Override
    public void loginDidCompleted(AppUser userModal) {
        super.loginDidCompleted(userModal);
        App.instance().clearLegendContactMembers();
        getLegendMembersList();
        callProfileApi();
        new AlertDialog.Builder(this).setMessage(R.string.legend_login_success_message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
        didUpdateSession = false;
        tasks.clear();
        if(getStatusLicense()) {
            addEventsForBookings();
        } else {
            tasks.add(PendingTask.GetSession);
        }
        tasks.add(PendingTask.debt);
        triggerPendingTasks();
    }

    /**
     * One candidate main button: tag is a MAIN_ACTION_BUTTON_ value, title a string resource,
     * bgResource a drawable and textColor a colour resource that defaults to white.
     */
    class ActionButtonModal {
        int tag;
        int title;
        int bgResource;
        int textColor = R.color.white;

        public ActionButtonModal(int tag, int bgResource, int title) {
            this.tag = tag;
            this.title = title;
            this.bgResource = bgResource;
        }

        public ActionButtonModal(int tag, int bgResource, int title, int textColor) {
            this.tag = tag;
            this.title = title;
            this.bgResource = bgResource;
            this.textColor = textColor;
        }
    }

    /**
     * Tags stored on the main buttons; didClickOnMainActionButton switches on them, so each must
     * be distinct.
     */
    private static final int MAIN_ACTION_BUTTON_BOOK = 1;
    private static final int MAIN_ACTION_BUTTON_SELECT_ITEM = 2;
    private static final int MAIN_ACTION_BUTTON_ADD_TO_WAITING_LIST = 3;
    private static final int MAIN_ACTION_BUTTON_REMOVE_FROM_WAITING_LIST = 4;
    private static final int MAIN_ACTION_BUTTON_CANCEL = 5;
    private static final int MAIN_ACTION_BUTTON_ADD_TO_CART = 6;
    private static final int MAIN_ACTION_BUTTON_CHECKOUT = 7;
    private static final int MAIN_ACTION_BUTTON_BOOK_FOR_OTHERS = 10;


    /**
     * Dispatches a main button tap by its tag. On KitKat and older every action is blocked with
     * the disabled popup. The tag must be set, as updateActionButtons does for each button it
     * shows.
     */
    public void didClickOnMainActionButton(View view) {

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            showConfirmDisabledPopup();
            return;
        }
        int tag = (int) view.getTag();
        switch (tag) {
            case MAIN_ACTION_BUTTON_BOOK_FOR_OTHERS:
                didClickOnBookForOthers();
                break;
            case MAIN_ACTION_BUTTON_ADD_TO_WAITING_LIST:
                didClickOnAddToWaitingList();
                break;
            case MAIN_ACTION_BUTTON_REMOVE_FROM_WAITING_LIST:
                didClickOnRemoveFromWaitingList();
                break;
            case MAIN_ACTION_BUTTON_CANCEL:
                didClickOnCancelBooking();
                break;
            case MAIN_ACTION_BUTTON_BOOK:
                showBookingConfirmation();
                break;
            case MAIN_ACTION_BUTTON_SELECT_ITEM:
                break;
            // Add to cart runs the first half of the booking chain: licence check, create cart,
            // add, reload.
            case MAIN_ACTION_BUTTON_ADD_TO_CART: {
                tasks.clear();

                tasks.add(PendingTask.LicenceCheck);
                tasks.add(PendingTask.CreateCart);
                tasks.add(PendingTask.AddToCart);
                if (bookableItemType == BookableItemType.ACTIVITY) {
                    tasks.add(PendingTask.ReservationDetails);
                } else {
                    tasks.add(PendingTask.GetSession);
                }
                bookContext = LegendBookContext.ADD_TO_CART;
                triggerPendingTasks();
            }
            break;
            case MAIN_ACTION_BUTTON_CHECKOUT:
                loadCart();
                break;
        }
        if(scheduleItem.showPay){
            doPayment();
        }
    }
    private void doPayment(){

    }
    /**
     * Shows a yes/no confirmation before booking. From didClickOnMainActionButton, which already
     * stops on KitKat and older, the dialog shows for every price.
     */
    private void showBookingConfirmation() {
        if(scheduleItem.getPrice() > 0.0 || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.GS_BOOK_MSG_BOOK_CONFIRM);
            dialogBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    didClickOnBook();
                }
            });
            dialogBuilder.setNegativeButton(R.string.NO, null);
            dialogBuilder.show();
        }else{
            showConfirmDisabledPopup();
        }
    }

    protected void refreshClass() {

    }

    /**
     * Looks up a stored favourite of type 1 in Realm. A class matches on its activity identifier;
     * null is returned when nothing matches or no id can be formed.
     */
    public MFFavourite isFavourite() {
        if (bookableItemType == BookableItemType.CLASS) {
            if (scheduleItem != null && scheduleItem.getActivity() != null) {
                mRealm = App.getRealmInstance();
                MFFavourite fav = mRealm.where(MFFavourite.class).equalTo("id", scheduleItem.getActivity().getIdentifier()).equalTo("type", 1).findFirst();
                if (fav != null) {
                    return fav;
                }
            }
        } else {
            // An activity without a favourite id is saved under its activity identifier.
            String favouriteId = scheduleItem.getFavouriteId() != null ? scheduleItem.getFavouriteId()
                    : scheduleItem.getActivity() != null ? scheduleItem.getActivity().getIdentifier() : null;
            if (favouriteId != null) {
                mRealm = App.getRealmInstance();
                MFFavourite fav = mRealm.where(MFFavourite.class).equalTo("id", favouriteId).equalTo("type", 1).findFirst();
                if (fav != null) {
                    return fav;
                }
            }
        }

        return null;
    }

    /**
     * Toggles the favourite. An existing record is deleted; otherwise a new one is created with
     * type 1, the activity name and site name, an id from favouriteId for activities that have one
     * or the activity identifier otherwise, and the module's filter JSON extended with one-element
     * activityIds and locationIds. Both paths log the change. Adding needs an activity and a site
     * on the item.
     */
    public void didClickOnFavorite() {
        MFFavourite fav = isFavourite();
        if (fav != null) {
            mRealm = App.getRealmInstance();
            mRealm.beginTransaction();
            fav.deleteFromRealm();
            mRealm.commitTransaction();
            mRealm.close();

            KinesisEventLog logger = getEventLogger();
            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_FAVOURITE_REMOVED.getValue());
            logger.addHeaderParam("sourceId", scheduleItem.getId());
            if (scheduleItem.getActivity() != null) {
                logger.addHeaderParam("activityId", scheduleItem.getActivity().getIdentifier());
            } else {
                logger.addHeaderParam("activityId", null);
            }
            addDetail(scheduleItem, null, logger);
            logger.save();
            logger.submit();
        } else {
            mRealm = App.getRealmInstance();
            mRealm.beginTransaction();
            MFFavourite newFavourite = mRealm.createObject(MFFavourite.class);
            newFavourite.setType(1);
            newFavourite.setName(scheduleItem.getActivity().getName());

            if (bookableItemType == BookableItemType.ACTIVITY && scheduleItem.getFavouriteId() != null) {
                newFavourite.setId(scheduleItem.getFavouriteId());
                newFavourite.setMeta4("Activity");
            } else {
                newFavourite.setId(scheduleItem.getActivity().getIdentifier());
                newFavourite.setMeta4("Class");
            }

            newFavourite.setMeta1(scheduleItem.getSite().getName());

            try {
                // Example: filters of an empty JSON object with activity A and site S store
                // activityIds [A] and locationIds [S]. Invalid filter JSON leaves meta2 unset, but
                // the record is still committed.
                JSONObject jsonObject = new JSONObject(getLegendModule().getFavouriteFilters());
                JSONArray activityId = new JSONArray();
                activityId.put(scheduleItem.getActivity().getIdentifier());
                JSONArray locationId = new JSONArray();
                locationId.put(scheduleItem.getSite().getId());
                jsonObject.put("activityIds", activityId);
                jsonObject.put("locationIds", locationId);

                newFavourite.setMeta2(jsonObject.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The toggle is redrawn after the commit so isFavourite finds the new record.
            mRealm.commitTransaction();
            updateHorizontalButtons();
            mRealm.close();
            updateHorizontalButtons();

            KinesisEventLog logger = getEventLogger();
            logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_FAVOURITE_ADDED.getValue());
            logger.addHeaderParam("sourceId", scheduleItem.getId());
            if (scheduleItem.getActivity() != null) {
                logger.addHeaderParam("activityId", scheduleItem.getActivity().getIdentifier());
            } else {
                logger.addHeaderParam("activityId", null);

            }
            addDetail(scheduleItem, null, logger);
            logger.save();
            logger.submit();
        }
    }
    //LE Profile view
    private void callProfileApi() {
        // Requests the profile only when strikes are shown, sending the stored user's name and
        // password with the provider and club ids. It takes no part in the queue, and a
        // NullPointerException while building the request is caught and nothing is sent.
        try {
            if (getLegendModule() != null && getLegendModule().getShowStrikes()) {
                showProgressWheel();
                MFPartnerProfileRequest request = new MFPartnerProfileRequest(getModule().getProviderIdAsString(), Config.getInstance().getDefaultClubId(), new SLApiClient.ResultListener() {
                    @Override
                    public void onSuccessResponse(SLApiClient request, Object response) {
                        LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The parse runs 100 ms later through mHandler.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadRealmData(request);
                                        hideProgressWheel(true);
                                    }
                                }, 100L);
                            }
                        });
                    }
                    @Override
                    public void onErrorResponse(SLApiClient request, MFResponseError error) {
                        LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressWheel(true);
                                // Taken together, the message shows only when a stored user exists
                                // without metadata and the code is not 1013; retry, which runs the
                                // licence check, is offered unless the code is 1008.
                                if (error.getCode() != 1013 || getUserByProvider() == null) {
                                    AppUser mAppUser = getUserByProvider();
                                    if (mAppUser != null && mAppUser.getMetaData() == null) {
                                        flashMessage.setTitleText(error.getTitle());
                                        flashMessage.hideButton();
                                        if (error.getCode() != 1008) {
                                            flashMessage.setReTryButtonText(getString(R.string.re_try));
                                            flashMessage.showButtonIcon();

                                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                                @Override
                                                public void onClicked(FlashMessage message) {
                                                    try {
                                                        flashMessage.hide(true);
                                                        callLicenceCheckApi();
                                                    }catch (Exception ex){

                                                    }
                                                    flashMessage.hide(true);
                                                }
                                            });
                                        }
                                        flashMessage.present();
                                    }
                                }
                                KinesisEventLog kinesisEventLog = getEventLogger();
                                kinesisEventLog.setApiError(error);
                                kinesisEventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_PROFILE_FAILURE.getValue());
                                kinesisEventLog.addHeaderParam("sourceId", null);
                                kinesisEventLog.setSLApiDetails(request, false);
                                kinesisEventLog.save();
                                kinesisEventLog.submit();
                            }
                        });
                    }
                });
                // Credentials are added only when a user is stored for the provider.
                AppUser mAppUser = getUserByProvider();
                if (mAppUser != null) {
                    request.addBodyParam("username", mAppUser.getUserName());
                    request.addBodyParam("password", mAppUser.getPassword());
                }
                request.addBodyParam("providerId", getModule().getProviderIdAsString());
                request.addBodyParam("clubId", String.valueOf(Config.getInstance().getDefaultClubId()));
                request.fire();
            }
        } catch (NullPointerException ex) {

        }
    }
    /**
     * Parses the metadata of the user from getLegendUser into profile, logs its strike counts and,
     * when banned, the ban dates, and redraws for the strike banner. No user or unparsable
     * metadata skips the redraw, but the success event is still logged.
     */
    private void loadRealmData(SLApiClient request) {
        hideProgressWheel(true);
        KinesisEventLog logger = getEventLogger();
        AppUser legendUser = getLegendUser();
        if (legendUser != null) {
            user = legendUser;
            try {
                JSONObject jsonObj = new JSONObject(user.getMetaData());
                profile = new LegendProfile(jsonObj);
                logger.addBodyParam("activeStrikes", profile.strikes.activeStrikesCount);
                logger.addBodyParam("leftUntilBanned", profile.strikes.strikesLeftToBan);
                logger.addBodyParam("banned", profile.strikes.currentlyBanned);
                if (profile.strikes.currentlyBanned) {
                    logger.addBodyParam("banStartDate", profile.strikes.banStartDateString);
                    logger.addBodyParam("banEndDate", profile.strikes.banEndDateString);
                }
                updateView();
            } catch (JSONException ex) {

            }
        }
        logger.addHeaderParam("sourceId", scheduleItem !=null?scheduleItem.getId(): itemId);
        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_PROFILE_SUCCESS.getValue());
        logger.setSLApiDetails(request, true);
        logger.save();
        logger.submit();
    }
    private AppUser getUserByProvider() {
        return AppUser.getUserByProviderId(getModule().getProviderIdAsString());
    }
    @Override
    public void onClickedPositiveButton(String url) {

    }

    @Override
    public void onClickedNegativeButton(String url) {

    }
    /**
     * Checks that the user may book this item. The action string depends on the type; activity and
     * category ids are sent when present, plus the session GUID. A granted action removes
     * LicenceCheck and continues; a user message clears the whole queue; a deep-link grant opens
     * that link with LicenceCheck still queued.
     */
    public void callLicenceCheckApi() {
        JSONObject params = new JSONObject();
        String licenceAction;
        if (bookableItemType == BookableItemType.CLASS) {
            licenceAction = "native.class.book";
        } else {
            licenceAction = "native.activity.book";
        }
        if (scheduleItem.getActivity() != null) {
            try {
                params.put("activity", scheduleItem.getActivity().getIdentifier());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (scheduleItem.getCategory() != null) {
            try {
                params.put("category", scheduleItem.getCategory().getIdentifier());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            params.put("sessionId", Config.getInstance().getSessionGUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // scheduleItem.id identifies the item to the licence check.
        LicenceCheckManager.getInstance().licenceCheck(LegendActivityScheduleDetails.this, licenceAction, scheduleItem.id, params, new LicenceCheckManager.LicenceListener() {
            @Override
            public void onGrantActionSuccess(LicenceResponse response) {
                hideProgressWheel(true);
                tasks.remove(PendingTask.LicenceCheck);
                triggerPendingTasks();
            }

            @Override
            public void showUserMessage(String title, String msg) {
                tasks.clear();
                showDialog(title, msg);
            }

            @Override
            public void onGrantAction(String deeplink) {
                DeepLinkInfo info = new DeepLinkInfo(deeplink);
                info.isLicenceCheck = true;
                openAppLink(info, sourceInfo);
            }

            @Override
            public void onLicenceCancel() {

            }

            @Override
            public void openPayWall(String url) {

            }

            // The licence flow shows and hides the progress wheel itself through this callback.
            @Override
            public void showLoader(boolean showLoader) {
                if (showLoader) {
                    showProgressWheel();
                } else {
                    hideProgressWheel(true);
                }
            }
        });
    }

    /**
     * Loads the user's debts when debt display is on and a user exists; otherwise it drops the
     * step and continues. Success stores the debts, redraws and continues; a failed request also
     * removes the step and continues.
     */
    private void callDebtApi(){
        try {
            if (getLegendModule() != null && getLegendModule().getShowDebt() && getLegendUser()!=null) {
                showProgressWheel();
                LegendCurrentContactDebtApi orderDebtApi = new LegendCurrentContactDebtApi(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<Object>() {
                    @Override
                    public void onSuccessResponse(BaseApiClient request, Object response) {
                        LegendActivityScheduleDetails.this.runOnUiThread(new Runnable() {
                            public void run() {
                                tasks.remove(PendingTask.debt);
                                debts = ((LegendCurrentContactDebtApi) response).debts;
                                updateView();
                                triggerPendingTasks();
                            }
                        });
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_DEBTS_SUCCESS.getValue());
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                        }
                        logger.save();
                    }

                    @Override
                    public void onErrorResponse(BaseApiClient request, MFResponseError e) {
                        hideProgressWheel(true);
                        tasks.remove(PendingTask.debt);
                        triggerPendingTasks();
                        KinesisEventLog logger = getEventLoggerForRequest((LegendBaseRequest) request);
                        logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_DEBTS_FAILURE.getValue());
                        logger.setApiError(e);
                        if (scheduleItem != null && scheduleItem.getId()!=null) {
                            logger.addHeaderParam("sourceId", scheduleItem.getId());
                        }
                        logger.save();
                        logger.submit();
                    }
                });
                orderDebtApi.providerId = module.getProviderIdAsString();
                orderDebtApi.fire();
            } else {
                hideProgressWheel(true);
                tasks.remove(PendingTask.debt);
                triggerPendingTasks();
            }
        }catch (NullPointerException ex){

        }
    }
}
