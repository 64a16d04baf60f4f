/*
 * Static map helpers: the straight-line distance between two points, a Directions request URL,
 * decoding of an encoded route polyline into LatLng points, and reverse geocoding of a coordinate
 * into a short comma-separated address. The methods share no state except the log tag. The
 * distance methods return 0 on any exception. The geocoding method catches its failures and
 * returns its hint string, which starts as "Unnamed".
 */
package com.obvalin.metering.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.utility.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapUtils {
  private static final String TAG = MapUtils.class.getName();

  /**
   * Copies each LatLng into a Location so the platform's distanceTo can measure the straight-line
   * distance in meters. The provider label only names the Location. A null argument throws inside
   * the try, so the result is 0.
   */
  public static double distance(LatLng start, LatLng end) {
    try {
      Location startPoint = new Location("locationA");
      startPoint.setLatitude(start.latitude);
      startPoint.setLongitude(start.longitude);
      Location endPoint = new Location("locationA");
      endPoint.setLatitude(end.latitude);
      endPoint.setLongitude(end.longitude);
      return startPoint.distanceTo(endPoint);
    }   catch (Exception e)
    {
      e.printStackTrace();

    }
    return 0;

  }

  /**
   * Any exception, such as a null argument, returns 0, so callers cannot tell a failure from two
   * identical points.
   */
  public static double distance(Location startPoint, Location endPoint) {
    try {

      return startPoint.distanceTo(endPoint);
    }   catch (Exception e)
    {
      return 0;
    }


  }

  /**
   * Asks for a single driving route because alternatives=false. Double.toString does not depend on
   * locale, so coordinates always use a dot as the decimal separator.
   */
  public static String makeDirectionsURL(LatLng start, LatLng end) {
    return "https://maps.googleapis.com/maps/api/directions/json?" +
            "origin=" + Double.toString(start.latitude) + "," + Double.toString(start.longitude) +
            "&destination=" + Double.toString(end.latitude) + "," + Double.toString(end.longitude) +
            "&sensor=false&mode=driving&alternatives=false&key=YOUR_GOOGLE_MAPS_API_KEY";
  }

  /**
   * Each point is stored as two variable-length signed deltas, latitude then longitude, scaled by
   * 1e5. An empty string returns an empty list. A string cut off inside a chunk makes charAt throw
   * StringIndexOutOfBoundsException.
   */
  public static List<LatLng> decodeDirectionsPolyline(String encodedPoints) {
    List<LatLng> polyline =  new ArrayList<>();
    int index = 0, len = encodedPoints.length();
    // These are running totals, so the first decoded pair is absolute and every later pair is an
    // offset from the point before it.
    int lat = 0, lng = 0;
    while (index < len) {
      int b, shift = 0, result = 0;
      // Each character minus 63 gives a 6-bit chunk. Its low 5 bits are added above the bits
      // already read, and bit 0x20 means another chunk follows. For example, chunks 33 then 5 give
      // 1 | (5 << 5) = 161 and then stop.
      do {
        b = encodedPoints.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 0x20);
      // The low bit holds the sign and the rest is the magnitude, inverted when negative. For
      // example, 3 becomes ~1 = -2 and 4 becomes 2.
      int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
      lat += dlat;
      shift = 0;
      result = 0;
      do {
        b = encodedPoints.charAt(index++) - 63;
        result |= (b & 0x1f) << shift;
        shift += 5;
      } while (b >= 0x20);
      int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
      lng += dlng;
      // The integer totals are divided by 1E5, so a total of 3850000 becomes 38.5 degrees.
      LatLng position = new LatLng((double) lat / 1E5, (double) lng / 1E5);
      polyline.add(position);
    }
    return polyline;
  }
  /**
   * Reverse-geocodes with one request through HttpRequester and reads only the first result. If
   * the request fails, the JSON cannot be parsed, or the status is not OK, it returns "Unnamed".
   */
  public static String getGAPIAddress(LatLng latlng) {
    String PlaceHint = "Unnamed";
    try {
      String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latlng.latitude + "," + latlng.longitude + "&sensor=true&key=YOUR_GOOGLE_MAPS_API_KEY";
      HttpRequester googleAPI = new HttpRequester();
      JSONObject jObject1 = new JSONObject(googleAPI.getJSONFromUrl(url));
      Log.e(TAG, "json object="+jObject1+"\n Url :: "+url);
      // A status other than OK, such as ZERO_RESULTS, skips all parsing and keeps "Unnamed".
      if (jObject1.getString("status").equalsIgnoreCase("OK")) {
        JSONObject firstAddress = jObject1.getJSONArray("results").getJSONObject(0);

        // With no component list, the service's own formatted address is returned as it is.
        if (!firstAddress.has("address_components")) {
          return firstAddress.getString("formatted_address");
        }

        //Create string to be displayed only if it has not been set already
        try {
          String streetName = "", streetNum = "", locality = "", administrativeAreaLevel2 = "", administrativeAreaLevel1 = "",
                  country = "", postalCode = "",
                  sublocality_level_1 = "", sublocality_level_2 = ""
          ;
          ArrayList<String> displayNameParts = new ArrayList<String>();
          JSONArray addressParts = firstAddress.getJSONArray("address_components");
          JSONObject addressPart;
          JSONArray jsonPartTypes;
          ArrayList<String> partTypes;
          // Components are read in response order, and each slot is filled only while it is still
          // empty. So each type comes from the first component that carries it, and the display
          // order follows the response, not the order of the checks below.
          for (int iter1x = 0; iter1x < addressParts.length(); iter1x++) {
            addressPart = addressParts.getJSONObject(iter1x);
            jsonPartTypes = addressPart.getJSONArray("types");
            partTypes = new ArrayList<String>();
            for (int iter2x = 0; iter2x < jsonPartTypes.length(); iter2x++) {
              partTypes.add(jsonPartTypes.getString(iter2x));
            }
            // The duplicate check is a substring test against the list's toString. A part found
            // inside an earlier part is dropped: the locality "York" is skipped if "New York
            // Avenue" is already listed.
            if ("".equalsIgnoreCase(streetNum) && partTypes.contains("street_number")) {
              streetNum = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(streetNum) && !displayNameParts.toString().contains(streetNum)) {
                displayNameParts.add(streetNum);
              }
            }

            if ("".equalsIgnoreCase(streetName) && partTypes.contains("route")) {
              streetName = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(streetName) && !displayNameParts.toString().contains(streetName)) {
                displayNameParts.add(streetName);
              }
            }
            if ("".equalsIgnoreCase(sublocality_level_2) && partTypes.contains("sublocality_level_2")) {
              sublocality_level_2 = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(sublocality_level_2) && !displayNameParts.toString().contains(sublocality_level_2)) {
                displayNameParts.add(sublocality_level_2);
              }
            }
            if ("".equalsIgnoreCase(sublocality_level_1) && partTypes.contains("sublocality_level_1")) {
              sublocality_level_1 = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(sublocality_level_1) && !displayNameParts.toString().contains(sublocality_level_1)) {
                displayNameParts.add(sublocality_level_1);
              }
            }
            if ("".equalsIgnoreCase(locality) && partTypes.contains("locality")) {
              locality = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(locality) && !displayNameParts.toString().contains(locality)) {
                displayNameParts.add(locality);
              }
            }
            if ("".equalsIgnoreCase(administrativeAreaLevel2) && partTypes.contains("administrative_area_level_2")) {
              administrativeAreaLevel2 = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(administrativeAreaLevel2) && !displayNameParts.toString().contains(administrativeAreaLevel2)) {
                displayNameParts.add(administrativeAreaLevel2);
              }
            }
            if ("".equalsIgnoreCase(administrativeAreaLevel1) && partTypes.contains("administrative_area_level_1")) {
              administrativeAreaLevel1 = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(administrativeAreaLevel1) && !displayNameParts.toString().contains(administrativeAreaLevel1)) {
                displayNameParts.add(administrativeAreaLevel1);
              }
            }
            if ("".equalsIgnoreCase(country) && partTypes.contains("country")) {
              country = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(country) && !displayNameParts.toString().contains(country)) {
                displayNameParts.add(country);
              }
            }
            if ("".equalsIgnoreCase(postalCode) && partTypes.contains("postal_code")) {
              postalCode = addressPart.getString("long_name");
              if (!"".equalsIgnoreCase(postalCode) && !displayNameParts.toString().contains(postalCode)) {
                displayNameParts.add(postalCode);
              }
            }
          }
          // Joins the parts with ", ", so ["12", "Main St", "Springfield"] becomes "12, Main St,
          // Springfield". If no wanted type matched, it falls back to formatted_address.
          if (displayNameParts.size() > 0) {
            PlaceHint = "";
            for (int iter3x = 0; iter3x < displayNameParts.size(); iter3x++) {
              if (iter3x < displayNameParts.size() - 1) {
                PlaceHint += displayNameParts.get(iter3x) + ", ";
              } else {
                PlaceHint += displayNameParts.get(iter3x);
              }
            }
          } else {
            PlaceHint = firstAddress.getString("formatted_address");
          }

        } catch (Exception iEx) {
          // A JSON error while reading components falls back to formatted_address. If that field
          // is missing too, the outer catch returns the hint as it stands.
          iEx.printStackTrace();
          PlaceHint = firstAddress.getString("formatted_address");
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return PlaceHint;
  }

}
