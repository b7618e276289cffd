// The device's geocoder (a Robolectric shadow, the device side): names the locality that Device.locate set for any point, or nothing.
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    static String sLocality;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Unlike Geocoder, this returns sLocality for any point without a lookup and accepts
     * out-of-range latitude or longitude.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        if (sLocality != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality(sLocality);
            found.add(address);
        }
        return found;
    }

    @Resetter
    public static void reset() {
        sLocality = null;
    }
}
