/*
 * Robolectric tests of MyBookingsRequest against the stub server, with member M-1001 signed in
 * through Realm for each test. fire sets bookingRef, sends the request and runs the main looper
 * until either listener callback stores its answer. A test thus gets the item or the error back as
 * one value.
 */
package com.albelix.gsClass;

import com.albelix.StubBackend;
import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.gsClass.api.MyBookingsRequest;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.modal.AppUser;

import io.realm.Realm;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyBookingsRequestTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        Realm.getDefaultInstance().executeTransaction(realm -> realm.createObject(AppUser.class).setMemberId("M-1001"));
    }

    @After
    public void tearDown() {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(AppUser.class).findAll().deleteAllFromRealm());
        server.stop();
    }

    /** What the listener gets for this bookingRef: the item, or the error. */
    private Object fire(int bookingRef) throws Exception {
        // Both callbacks write here, and the wait stops at the first non-null value, so whichever
        // path runs first decides the result.
        AtomicReference<Object> answer = new AtomicReference<>();
        MyBookingsRequest request = new MyBookingsRequest(new BaseApiClient.Listener<GSScheduleItem>() {
            @Override
            public void onSuccessResponse(BaseApiClient client, GSScheduleItem item) {
                answer.set(item);
            }

            @Override
            public void onErrorResponse(BaseApiClient client, MFResponseError error) {
                answer.set(error);
            }
        });
        // Set before fire, so the request goes out for this ref.
        request.bookingRef = bookingRef;
        request.fire();
        // Polls for up to 20 s while running the main looper; if neither callback fires, the test
        // fails with a timeout.
        StubBackend.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void aBookingOfTheMemberIsHandedOverWithItsClass() throws Exception {
        // The returned item keeps the requested ref and brings its class's id and name.
        GSScheduleItem item = (GSScheduleItem) fire(505);
        assertEquals(505, item.bookingRef);
        assertEquals("GA-2", item.activityId);
        assertEquals("Badminton", item.name);
    }

    @Test
    public void anUnknownRefEndsInTheErrorPath() throws Exception {
        // A ref the member does not hold reaches onErrorResponse, not onSuccessResponse with an
        // empty item.
        assertTrue(fire(999) instanceof MFResponseError);
    }
}
