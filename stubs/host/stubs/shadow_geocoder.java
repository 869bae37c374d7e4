// Stand-in for the geocoding service behind Geocoder.getFromLocationName, which cannot be had
// here: a Robolectric shadow that looks the name up in places.txt ("name|latitude|longitude").
package stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class shadow_geocoder {

    @Implementation
    protected List<Address> getFromLocationName(String name, int max_results) throws Exception {
        List<Address> found = new ArrayList<Address>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                shadow_geocoder.class.getResourceAsStream("places.txt"), "UTF-8"));
        for (String line; (line = reader.readLine()) != null && found.size() < max_results; ) {
            String[] place = line.split("\\|");
            // Only a whole-name, case-insensitive match counts here; Android's Geocoder asks a
            // service that also resolves partial names.
            if (place[0].equalsIgnoreCase(name.trim())) {
                Address address = new Address(Locale.US);
                address.setLatitude(Double.parseDouble(place[1]));
                address.setLongitude(Double.parseDouble(place[2]));
                found.add(address);
            }
        }
        reader.close();
        return found;
    }
}
