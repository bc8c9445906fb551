/*
 * Replaces Geocoder.getFromLocation in tests, so locating code gets a fixed address near one point
 * and nothing elsewhere; maxResults is ignored.
 */
package ldq.musicguitartunerdome;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Plays the geocoding service: a fix by West Lake (30.25, 120.15) lies in 浙江省 杭州市, others nowhere. */
@Implements(Geocoder.class)
public class HangzhouGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // A box of ±0.2° on each axis: (30.40, 120.00) gets the address, while (30.50, 120.15)
        // gets an empty list.
        if (Math.abs(latitude - 30.25) > 0.2 || Math.abs(longitude - 120.15) > 0.2) {
            return Collections.emptyList();
        }
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("浙江省");
        address.setLocality("杭州市");
        return Collections.singletonList(address);
    }
}
