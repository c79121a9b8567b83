/*
 * Runs the attendee selection step of a booking: it shows the chosen schedule item, totals the
 * selected ticket entries and, when the book button is pressed, turns those entries into cart
 * entries and books them one by one. All server work goes through one shared queue, `tasks`, whose
 * head is run by triggerPendingTasks; each async callback removes its own task once it is done and
 * calls triggerPendingTasks again. A booking queues licence check, cart creation, one add-to-cart
 * call per cart entry, then navigation back with a result. Member price refreshes use the same
 * queue: one price fetch per flagged contact member, then a view rebuild.
 */
package com.albelix.legend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.legend.adapter.AttendeeSelectionAdapter;
import com.albelix.legend.api.LegendAddToCart;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCreateCart;
import com.albelix.legend.api.LegendGetContactsGuests;
import com.albelix.legend.api.LegendGetSingleItem;
import com.albelix.legend.modal.LegendCart;
import com.albelix.legend.modal.LegendLinkedMember;
import com.albelix.legend.modal.LegendOffer;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.point.R;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LicenceCheckManager;
import com.albelix.utils.LicenceResponse;
import com.albelix.utils.MFBus;
import com.albelix.views.PrettyDialog;
import com.albelix.views.PrettyDialogCallback;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class LegendAttendeeSelectionActivity extends LegendBaseActivity implements LegendAttendeeSelectionInterface {
    AttendeeSelectionAdapter adapter;
    Context context;
    RecyclerView attendee_recyclerview;
    protected LegendScheduleItem scheduleItem;
    public LegendOffer cartItem;
    public Double displayPrice;
    public String userIdForGuest, userIdentifier;
    private String itemId;
    public String startDate;
    boolean isFromDetail = false;
    /**
     * Working list of ticket entries shown by the adapter; it is replaced by onDataPass, priced by
     * updateDisplayPrice and expanded into cart entries by prepareCartData.
     */
    public ArrayList<LegendOffer> ticketSectionsList = new ArrayList<>();
    public double totalPrice = 0;
    /**
     * Set by a successful createCart call and read by addToCart for the cart id, so CreateCart
     * must finish before any AddToCart task runs.
     */
    private LegendCart cart = null;
    /**
     * isGuestSelected is recomputed by each prepareCartData call, while isGuestAcknowledged, once
     * set by the dialog, stays true for the life of this activity, so later bookings skip the
     * acknowledgement prompt.
     */
    public Boolean cartAcknowledgement = false, isGuestSelected = false,
            isGuestAcknowledged = false;
    public Integer memberPriceUpdateCount = 0;
    private LegendActivityScheduleDetails.BookableItemType bookableItemType = LegendActivityScheduleDetails.BookableItemType.CLASS;
    private LegendActivityScheduleDetails.LegendBookContext bookContext = LegendActivityScheduleDetails.LegendBookContext.ADD_TO_CART;
    /**
     * Shared queue of pending work; only the head is run, and the callback that finishes a step
     * removes it, so queue order is execution order.
     */
    private ArrayList<LegendActivityScheduleDetails.PendingTask> tasks = new ArrayList<>();
    /**
     * Result code handed to the caller both after a finished booking and after a failed
     * add-to-cart call.
     */
    public static final int UPDATE_AFTER_ATTENDEE_SCREEN = 42;
    /**
     * Contact members whose price still has to be fetched; consumed from the front, one entry per
     * GetMemberPrice round.
     */
    public ArrayList<LegendOffer> contactMemberList = new ArrayList<>();
    /**
     * Flattened booking entries built by prepareCartData; each add-to-cart success drops the front
     * entry until the list is empty.
     */
    public ArrayList<LegendOffer> cartItemList = new ArrayList<>();
    public Integer cartItems = 0;
    public ArrayList<LegendLinkedMember> attendeeList = new ArrayList<LegendLinkedMember>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legend_attendee_selection_activity);
        this.
                getActiveActionBar().setTitle("");
        ActionBarUtils.setActionBar(this, true);
        this.updateActionBar();
        // The guest contact lookup runs only for ticketed-with-guests modules; it fills
        // userIdForGuest, which guest cart entries later send as the on-behalf-of header.
        if(getLegendModule().getIsTicketedWithGuests()){
            getContactsGuest();
        }
        updateData();
        // Fallback id for the member price request when no schedule item came in the intent.
        if (scheduleItem == null)
            itemId = getIntent().getStringExtra("detail_view_article_id");
    }

    @Override
    public void onDataPass(ArrayList<LegendOffer> ticketSectionsList) {
        this.ticketSectionsList = ticketSectionsList;
        Boolean updateMemberPriceNeeded = this.ticketSectionsList.stream().anyMatch(ticketSection -> (ticketSection.getUpdateMemberPrice() != null && ticketSection.getUpdateMemberPrice()));
        if (updateMemberPriceNeeded) {
            contactMemberList = this.ticketSectionsList.stream().filter(ticketSection -> (ticketSection.getUpdateMemberPrice() != null && ticketSection.getUpdateMemberPrice())).collect(Collectors.toCollection(ArrayList::new));
            // The queue is cleared first so the price refresh does not run after leftover tasks
            // from an earlier flow.
            tasks.clear();
            tasks.add(LegendActivityScheduleDetails.PendingTask.GetMemberPrice);
            tasks.add(LegendActivityScheduleDetails.PendingTask.UpdateAttendeeView);
            triggerPendingTasks();
        }else{
            updateDisplayPrice();
            initRecyclerView();
        }
    }

    /**
     * Reads the schedule item, ticket list and attendee list from the intent extras and fills the
     * header views; the schedule item extra is dereferenced here, so it must be present.
     */
    private void updateData() {
        scheduleItem = Parcels.unwrap(this.getIntent().getParcelableExtra("LegendScheduleItem.PARCEL_KEY"));
        ticketSectionsList = ((ArrayList<LegendOffer>) getIntent().getSerializableExtra("ticketSectionsList"));
        attendeeList = ((ArrayList<LegendLinkedMember>) getIntent().getSerializableExtra("attendeeList"));
        try {
            isFromDetail = getIntent().getBooleanExtra("isFromDetail", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppUser user = this.getLegendUser();
        if (user != null) {
            this.userIdentifier = user.getMemberId();
        }
        TextView lgClubName = (TextView) findViewById(R.id.lg_club_name);
        TextView dateTime = (TextView) findViewById(R.id.date_time);

        TextView totalLabel = (TextView) findViewById(R.id.total_label);
        totalLabel.setText(getString(R.string.legend_attendee_total) + ":");
        totalLabel.setTextSize(18.0f);

        lgClubName.setText(scheduleItem.title);
        dateTime.setText(scheduleItem.getDateToDisplay());
        // The total is computed before the list is built so the price label is filled even when
        // initRecyclerView skips the list setup.
        updateDisplayPrice();
        initRecyclerView();
        setAddToCartButton();
    }

    /**
     * Builds the list only when the schedule item has offers and a user is logged in; a new
     * adapter is created on each call, so an UpdateAttendeeView pass rebuilds the list from the
     * current ticketSectionsList.
     */
    public void initRecyclerView() {
        AppUser user = this.getLegendUser();
        if (scheduleItem.getOffers().size() > 0 && user != null) {
            attendee_recyclerview = (RecyclerView) this.findViewById(R.id.guest_recycler_view);
            attendee_recyclerview.setNestedScrollingEnabled(true);
            adapter = new AttendeeSelectionAdapter(context, getSupportFragmentManager(), this);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            attendee_recyclerview.setLayoutManager(linearLayoutManager);
            attendee_recyclerview.setAdapter(adapter);
            adapter.setData(scheduleItem, ticketSectionsList, attendeeList);
            setAddToCartButton();
        }
    }

    /**
     * Recomputes the total from zero on each call, so repeated refreshes do not add up. Entries
     * whose isHeader field is set add nothing; the others add either guestNumber times guestPrice
     * or their own price. Example: two plain entries priced 10.0 and 15.5 give 25.5, shown in the
     * default locale's currency format.
     */
    private void updateDisplayPrice() {
        displayPrice = 0D;
        for (int i = 0; i < ticketSectionsList.size(); i++) {
            if (!ticketSectionsList.get(i).isHeader) {
                if (ticketSectionsList.get(i).getIsHeader()) {
                    Double guestPrice = ticketSectionsList.get(i).getGuestPrice();
                    Integer guestNumber = ticketSectionsList.get(i).getGuestNumber();
                    displayPrice += guestNumber * guestPrice;
                } else {
                    displayPrice += ticketSectionsList.get(i).getPrice();
                }
            }
        }
        TextView totalPrice = (TextView) findViewById(R.id.total_price);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // The currency comes from the first entry, so the list must not be empty when this runs.
        format.setCurrency(ticketSectionsList.get(0).getCurrency());
        totalPrice.setText(format.format(displayPrice));
    }

    /**
     * Handles one contact member per call, always the front of contactMemberList; the success
     * callback removes that entry and re-enters the queue for the next one.
     */
    public void getMemberPrice() {
        getMemberPriceList(contactMemberList.get(0));
    }

    /**
     * Fetches the schedule item again with the member's id as the X-On-Behalf-Of header, so the
     * returned offers carry that member's price, then writes it into the matching ticket entry.
     */
    public void getMemberPriceList(LegendOffer item) {
        String identifier = "";
        if(scheduleItem != null) {
            identifier = scheduleItem.getId();
        }else{
            identifier = itemId;
        }
        // Uses the schedule item id when one is loaded, otherwise the id taken from the intent in
        // onCreate.
        LegendGetSingleItem request = new LegendGetSingleItem(Config.getInstance().getLegendBaseUrl(), identifier
                , new BaseApiClient.Listener<LegendScheduleItem>() {
            @Override
            public void onSuccessResponse(final BaseApiClient request, final LegendScheduleItem response) {
                LegendAttendeeSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<LegendOffer> offers = response.getOffers();
                        Double price = 0.0d;
                        // Looks for the offer with the same ticket type; if several match, the
                        // last one wins, and if none match the price stays 0.0.
                        for (int i = 0; i < offers.size(); i++) {
                            if (item.getTicketTypeId().equals(offers.get(i).getTicketTypeId())) {
                                price = offers.get(i).getPrice();
                            }
                        }
                        // The entry to update is the first ticket entry with the same member id;
                        // such an entry must exist in ticketSectionsList for the write below.
                        int index = ticketSectionsList.indexOf(ticketSectionsList.stream()
                                .filter(ticketSection -> Objects.equals(ticketSection.getMemberId(), item.getMemberId()))
                                .findFirst()
                                .orElse(null));
                        ticketSectionsList.get(index).setPrice(price);
                        ticketSectionsList.get(index).setUpdateMemberPrice(false);

                        // Only after the last contact member is handled is GetMemberPrice removed,
                        // so triggerPendingTasks repeats it for each remaining member and then
                        // moves on to UpdateAttendeeView.
                        contactMemberList.remove(0);
                        if (contactMemberList.size() <= 0) {
                            /* No more items remaining in array. So removing related task. */
                            tasks.remove(LegendActivityScheduleDetails.PendingTask.GetMemberPrice);
                            LegendAttendeeSelectionActivity.this.hideProgressWheel(true);
                        }
                        triggerPendingTasks();
                    }
                });
            }

            @Override
            public void onErrorResponse(final BaseApiClient request, final MFResponseError error) {
                LegendAttendeeSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LegendAttendeeSelectionActivity.this.hideProgressWheel(true);
                        showErrorDialog(error);
                        KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                        eventLogger.setApiError(error);
                        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_ITEM__ERROR.getValue());
                        eventLogger.save();
                        eventLogger.submit();
                    }
                });
            }
        });
        request.providerId = getModule().getProviderIdAsString();
        // The member id header makes the server answer as that member, which is why each member
        // needs its own request.
        request.addHeader("X-On-Behalf-Of",item.getMemberId());
        /* Call the fire method to trigger the start of the background API call */
        request.fire();
        // The spinner is shown once the request is fired and hidden by whichever callback runs.
        showProgressWheel();

    }
    /**
     * Looks up the user's guest contacts and logs the outcome; it does not touch the task queue,
     * so it runs alongside any other flow.
     */
    public void getContactsGuest() {
        LegendGetContactsGuests request = new LegendGetContactsGuests(Config.getInstance().getLegendBaseUrl(), new BaseApiClient.Listener<LegendGetContactsGuests>() {
            @Override
            public void onSuccessResponse(final BaseApiClient request, final LegendGetContactsGuests response) {
                LegendAttendeeSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first guest item's identifier is used for every guest cart entry;
                        // the response must hold at least one guest item.
                        userIdForGuest = response.guestItems.get(0).getIdentifier();
                        KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_CONTACTS_GUESTS_SUCCESS.getValue());
                        eventLogger.addApiParam("url", request.getUrl());
                        eventLogger.addHeaderParam("sourceId", null);
                        eventLogger.addApiParam("duration", request.getExecutionTime());
                        eventLogger.addApiParam("success", true);
                        eventLogger.addApiParam("httpStatus", 200);
                        eventLogger.save();
                        eventLogger.submit();
                    }
                });
            }

            @Override
            public void onErrorResponse(final BaseApiClient request, final MFResponseError error) {
                LegendAttendeeSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(error);
                        KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_CONTACTS_GUESTS_FAILURE.getValue());
                        eventLogger.setApiError(error);
                        eventLogger.addApiParam("url", request.getUrl());
                        eventLogger.addHeaderParam("sourceId", null);
                        eventLogger.addApiParam("duration", request.getExecutionTime());
                        eventLogger.save();
                        eventLogger.submit();
                    }
                });
            }
        });
        request.providerId = getModule().getProviderIdAsString();
        request.fire();
    }

    /**
     * Enables the book button only when the ticket list holds more entries than the schedule item
     * has offers, meaning at least one attendee entry was added. Example: 2 offers and 3 entries
     * enable it; 2 offers and 2 entries leave it grey and disabled.
     */
    public void setAddToCartButton()
    {
        Button addToCartBtn = (Button) findViewById(R.id.action_button_1);
        Integer offerCount = scheduleItem.getOffers().size();
        if (offerCount != null && ticketSectionsList.size() > offerCount)
        {
            addToCartBtn.setBackgroundColor(getResources().getColor(R.color.gs_book_button_color));
            addToCartBtn.setClickable(true);
            addToCartBtn.setEnabled(true);
        } else {
            addToCartBtn.setBackgroundColor(getResources().getColor(R.color.text_fg_gray));
            addToCartBtn.setClickable(false);
            addToCartBtn.setEnabled(false);
        }
        // The listener is set again on each call, replacing the previous one, so repeated calls do
        // not stack handlers.
        addToCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cart data is rebuilt first because isGuestSelected is derived there and decides
                // whether the acknowledgement dialog must be shown.
                prepareCartData();
                if(cartItemList.size() > 0 && isGuestSelected && !isGuestAcknowledged) {
                    showGuestAcknowledgementMessage();
                }else{
                    addCartActions();
                }
            }
        });
    }

    /**
     * Flattens the ticket list into one cart entry per booking, skipping header entries. Guest
     * entries are repeated once per guest and marked as not the logged-in user, contact member
     * entries are added as they are, and all others are marked as the logged-in user. Example: a
     * guest entry with guestNumber 3 and one own ticket give four cart entries, hence four
     * add-to-cart calls.
     */
    public void prepareCartData() {
        cartItemList.clear();
        isGuestSelected = false;
        for (int i=0; i < ticketSectionsList.size(); i++){
            LegendOffer offer = ticketSectionsList.get(i);
            if(!offer.getIsHeader()){
                if(offer.isGuest()){
                    isGuestSelected = true;
                    // The same offer object is added for each guest, so all copies share one
                    // ticket type and flags.
                    for (int j=0; j < offer.getGuestNumber(); j++) {
                        offer.setLoggedUser(false);
                        cartItemList.add(offer);
                    }
                }else if(offer.getContactMember()){
                    cartItemList.add(offer);
                }else{
                    offer.setLoggedUser(true);
                    cartItemList.add(offer);
                }
            }
        }

    }

    /**
     * Creates an empty cart on the server; with no cart entries it returns without a request.
     */
    private void createCart() {
        if (cartItemList.size() == 0) {
            return;
        }
        LegendCreateCart request = new LegendCreateCart(Config.getInstance().getLegendBaseUrl(),
                new BaseApiClient.Listener<LegendCart>() {
                    @Override
                    public void onSuccessResponse(final BaseApiClient request, final LegendCart response) {
                        LegendAttendeeSelectionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                /* Create cart success */
                                cart = response;
                                // Removing CreateCart before triggerPendingTasks lets the queue
                                // move on to AddToCart, which needs the cart stored just above.
                                tasks.remove(LegendActivityScheduleDetails.PendingTask.CreateCart);
                                KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CREATE_CART_SUCCESS.getValue());
                                if (scheduleItem != null && scheduleItem.getId() != null) {
                                    eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
                                    addDetail(scheduleItem, request, eventLogger);
                                }
                                eventLogger.addHeaderParam("cartId", cart.getId());
                                eventLogger.save();
                                triggerPendingTasks();
                                invalidateOptionsMenu();
                            }
                        });

                    }

                    @Override
                    public void onErrorResponse(final BaseApiClient request, final MFResponseError error) {
                        LegendAttendeeSelectionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LegendAttendeeSelectionActivity.this.hideProgressWheel(true);
                                LegendAttendeeSelectionActivity.this.showErrorDialog(error);
                                // Clearing the queue stops the booking flow; triggerPendingTasks
                                // then finds it empty and hides the progress wheel.
                                tasks.clear();
                                triggerPendingTasks();
                                /* All events are logged whether or not there are errors */
                                KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CREATE_CART_FAILURE.getValue());
                                eventLogger.setApiError(error);
                                if (scheduleItem != null && scheduleItem.getId() != null) {
                                    eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
                                    addDetail(scheduleItem, request, eventLogger);
                                }
                                eventLogger.save();
                                eventLogger.submit();
                            }
                        });
                    }
                });
        request.providerId = getModule().getProviderIdAsString();
        /* Call the fire method to trigger the start of the background API call */
        request.fire();
    }

    /**
     * Runs the task at the head of the queue without removing it; the handler removes it when its
     * work succeeds. An empty queue only hides the progress wheel, which is how every flow ends or
     * is cancelled.
     */
    private void triggerPendingTasks() {
        if (tasks.size() == 0) {
            hideProgressWheel(false);
            return;
        }
        LegendActivityScheduleDetails.PendingTask task = tasks.get(0);
        switch (task) {
            case LicenceCheck:
                showProgressWheel();
                callLicenceCheckApi();
                break;
            case CreateCart:
                showProgressWheel();
                createCart();
                break;
            case AddToCart:
                showProgressWheel();
                executeAddToCart();
                break;
            // Navigation finishes the activity, so it is not removed from the queue.
            case Navigation:
                navigateToDetail();
                break;
            case GetMemberPrice:
                getMemberPrice();
                break;
            // UpdateAttendeeView refreshes the total and rebuilds the list; it is left in the
            // queue as the last step of the price refresh.
            case UpdateAttendeeView:
                updateDisplayPrice();
                initRecyclerView();
                break;
            default:
                break;
        }
    }

    /**
     * Books the front cart entry; cartItem is stored as a field because addToCart reads it when
     * building the request parameters.
     */
    public void executeAddToCart() {
        if (cartItemList.size() == 0) {
            return;
        }
        cartItem = cartItemList.get(0);
        addToCart();
    }

    /**
     * Builds the full booking queue only when no guest is selected or guests were acknowledged;
     * the order matters because each step needs the previous one, licence first, then the cart,
     * then the entries, then the return to the caller.
     */
    public void addCartActions() {
        if(!isGuestSelected || isGuestAcknowledged) {
            tasks.clear();
            tasks.add(LegendActivityScheduleDetails.PendingTask.LicenceCheck);
            tasks.add(LegendActivityScheduleDetails.PendingTask.CreateCart);
            tasks.add(LegendActivityScheduleDetails.PendingTask.AddToCart);
            tasks.add(LegendActivityScheduleDetails.PendingTask.Navigation);
        }
        triggerPendingTasks();
    }

    /**
     * Returns the schedule item, now carrying the reservation id from the last add-to-cart call,
     * together with the module, to the caller as a result and closes this screen.
     */
    public void navigateToDetail() {
        Intent intent = new Intent(this, LegendActivityScheduleDetails.class);
        intent.putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, scheduleItem));
        intent.putExtra(MODULE_PARCEL_KEY, Parcels.wrap(LegendModule.class, getModule()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(UPDATE_AFTER_ATTENDEE_SCREEN, intent);
        finish();
    }

    /**
     * Adds the current cartItem to the cart. Class bookings send the ticket type and item id;
     * other booking types send a slot object with its facilities. Guest and contact member entries
     * are booked on behalf of someone else through the X-On-Behalf-Of header.
     */
    private void addToCart() {
        String cartId = cart.getId();

        LegendAddToCart request = new LegendAddToCart(Config.getInstance().getLegendBaseUrl(), cartId, bookableItemType, new BaseApiClient.Listener<LegendAddToCart>() {
            @Override
            public void onSuccessResponse(final BaseApiClient request, final LegendAddToCart response) {
                LegendAttendeeSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dropping the booked entry lets the next triggerPendingTasks call pick up
                        // the following one through executeAddToCart.
                        if (cartItemList.size() > 0) {
                            cartItemList.remove(0);
                        }
                        // Each success overwrites the reservation id, so after several entries the
                        // last response's id is the one passed back.
                        scheduleItem.setReservationId(response.reservationIdentifier);
                        // AddToCart stays at the head until the last entry is booked; only then
                        // can Navigation run.
                        if (cartItemList.size() == 0) {
                            tasks.remove(LegendActivityScheduleDetails.PendingTask.AddToCart);
                            triggerPendingTasks();
                        } else {
                            triggerPendingTasks();
                        }

                        KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                        if (bookableItemType == LegendActivityScheduleDetails.BookableItemType.CLASS) {
                            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_CLASS_TO_CART_SUCCESS.getValue());
                        } else {
                            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_ACTIVITY_TO_CART_SUCCESS.getValue());
                        }
                        if (scheduleItem != null && scheduleItem.getId() != null) {
                            eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, eventLogger);
                        }
                        eventLogger.addHeaderParam("cartId", cart.getId());
                        eventLogger.addHeaderParam("cartItemId", response.id);
                        eventLogger.save();
                        // Flags the bookings list for a refresh, as a new reservation now exists.
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                    }
                });
            }
            @Override
            public void onErrorResponse(final BaseApiClient request, final MFResponseError error) {
                LegendAttendeeSelectionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LegendAttendeeSelectionActivity.this.hideProgressWheel(true);
                        // Clearing the queue stops the remaining entries and the navigation;
                        // entries already booked stay in the cart.
                        tasks.clear();
                        Intent intent = new Intent();
                        // The result is stored now and delivered whenever this screen finishes, so
                        // the caller still gets the update code after a partial booking.
                        setResult(UPDATE_AFTER_ATTENDEE_SCREEN, intent);
                        LegendAttendeeSelectionActivity.this.showErrorDialog(error);
                        KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                        if (bookableItemType == LegendActivityScheduleDetails.BookableItemType.CLASS) {
                            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_CLASS_TO_CART_FAILURE.getValue());
                        } else {
                            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ADD_ACTIVITY_TO_CART_FAILURE.getValue());
                        }
                        if (scheduleItem != null && scheduleItem.getId() != null) {
                            eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, request, eventLogger);
                        }
                        eventLogger.setApiError(error);
                        eventLogger.addHeaderParam("cartId", cart.getId());
                        eventLogger.save();
                        eventLogger.submit();
                    }
                });
            }
        });
        if (bookableItemType == LegendActivityScheduleDetails.BookableItemType.CLASS) {
            request.addParam("ticketTypeId", cartItem.getTicketTypeId());
            request.addParam("restrictionAcknowledgement", true);
            request.addParam("identifier", scheduleItem.getId());
        } else {
            // For non-class bookings, the facility is taken from the user's selection when there
            // is one, otherwise the first available facility is sent; if JSON building fails, no
            // slot parameter is added.
            JSONObject slot = new JSONObject();
            try {
                slot.put("identifier", scheduleItem.getSlot().getId());
                if (scheduleItem.getSelectedFacility() != null) {
                    slot.put("facility", new JSONArray(scheduleItem.getSelectedFacility().getFacilityIds()));
                } else if (scheduleItem.getAvailableFacilities().size() > 0) {
                    JSONObject facObject = new JSONObject();
                    facObject.put("identifier", scheduleItem.getAvailableFacilities().get(0).getIdentifier());
                    JSONArray facilityArray = new JSONArray();
                    facilityArray.put(facObject);
                    slot.put("facility", facilityArray);
                }
                request.addParam("slot", slot);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Entries with neither flag get no header and are booked for the logged-in user.
        if(cartItem.isGuest) {
            request.addHeader("X-On-Behalf-Of", userIdForGuest);
        }else if(cartItem.getContactMember()){
            request.addHeader("X-On-Behalf-Of", cartItem.getMemberId());
        }
        request.bookableItemType = bookableItemType;
        request.providerId = getModule().getProviderIdAsString();
        /* Call the fire method to trigger the start of the background API call */
        request.fire();
    }

    /**
     * Asks the licence manager whether the user may book this item, passing the activity, category
     * and session id as detail. Success removes LicenceCheck and resumes the queue; a returned
     * deeplink or user message stops the flow there.
     */
    public void callLicenceCheckApi() {
        JSONObject detail = new JSONObject();
        // The permission string depends on whether a class or an activity is being booked.
        String permissionType = this.bookableItemType == LegendActivityScheduleDetails.BookableItemType.CLASS ? "native.class.book" : "native.activity.book";

        if(scheduleItem.getActivity()!=null){
            // Each key is put in its own try, so a failure drops only that key and the check still
            // runs.
            try {
                detail.put("activity", scheduleItem.getActivity().getIdentifier());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(scheduleItem.getCategory() != null) {
            try {
                detail.put("category",scheduleItem.getCategory().getIdentifier());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            detail.put("sessionId", Config.getInstance().getSessionGUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LicenceCheckManager.getInstance().licenceCheck(this, permissionType, scheduleItem.id, detail, new LicenceCheckManager.LicenceListener() {
            @Override
            public void onGrantActionSuccess(LicenceResponse response) {
                LegendAttendeeSelectionActivity.this.hideProgressWheel(true);
                // Removing the task before triggering moves the queue on to CreateCart.
                LegendAttendeeSelectionActivity.this.tasks.remove(LegendActivityScheduleDetails.PendingTask.LicenceCheck);
                LegendAttendeeSelectionActivity.this.triggerPendingTasks();
            }

            @Override
            public void onGrantAction(String deeplink) {
                // The deeplink is opened as part of a licence check; the queue is left untouched,
                // so nothing resumes from here.
                DeepLinkInfo info = new DeepLinkInfo(deeplink);
                info.isLicenceCheck = true;
                openAppLink(info, sourceInfo);
            }

            @Override
            public void showUserMessage(String title, String errorMessage) {
                // Clearing the queue means the booking will not continue after the message is
                // dismissed.
                tasks.clear();
                LegendAttendeeSelectionActivity.this.showDialog(title, errorMessage);
            }

            @Override
            public void openPayWall(String deeplink) {

            }

            @Override
            public void onLicenceCancel() {

            }

            @Override
            public void showLoader(boolean isShowing) {
                if (isShowing) {
                    LegendAttendeeSelectionActivity.this.showProgressWheel();
                } else {
                    LegendAttendeeSelectionActivity.this.hideProgressWheel(true);
                }
            }
        });
    }

    /**
     * Asks the user to confirm guest bookings before any cart request is sent; confirming restarts
     * the booking, declining empties the queue.
     */
    public void showGuestAcknowledgementMessage() {
        if(!isGuestAcknowledged) {
            PrettyDialog pDialog = new PrettyDialog(this);
            pDialog.setTitleLegend(getString(R.string.legend_acknowledgment_alert_title))
                    .setMessage(getString(R.string.legend_acknowledgment_alert_msg))
                    .setIcon(R.drawable.ic_check_circle_banner_green)
                    .addButton(
                            getString(R.string.alert_dialog_positive_button),
                            R.color.white,
                            R.color.banner_green,
                            new PrettyDialogCallback() {
                                @Override
                                public void onClick() {
                                    // The flag is set before addCartActions so that it builds the
                                    // full booking queue instead of running the existing one.
                                    isGuestAcknowledged = true;
                                    pDialog.dismiss();
                                    addCartActions();
                                }

                            }
                    )
                    .addButton(
                            getString(R.string.alert_dialog_negative_button),
                            R.color.white,
                            R.color.text_fg_gray,
                            new PrettyDialogCallback() {
                                @Override
                                public void onClick() {
                                    pDialog.dismiss();
                                    // Triggering the emptied queue hides the progress wheel and
                                    // ends the flow.
                                    tasks.clear();
                                    triggerPendingTasks();
                                }
                            }
                    )
                    .show();
        }
    }
}
