/*
 * Turns a place record with a name, title, coordinates and address lines into one labelled text
 * line, and parses such a line back. Location_to_String writes the labels in a fixed order and
 * spacing, and String_to_Location relies on that same order and spacing to find each field.
 */
package com.alvatec.pocketpush;

import java.util.ArrayList;
import java.util.List;

class Location {
    
    /**
     * Example output: "name:Home title:Main latitude:1.5 longitude:2.5 number:1 <Elm St> ", with a
     * trailing space after the last address.
     */
    static String Location_to_String(Location toConvert)
    {
        String to_return = "";
        to_return += "name:";
        to_return += toConvert.locationName;
        to_return += " ";
        to_return += "title:";
        to_return += toConvert.locationTitle;
        to_return += " ";
        to_return += "latitude:";
        to_return += toConvert.Latitude;
        to_return += " ";
        to_return += "longitude:";
        to_return += toConvert.Longitude;
        to_return += " ";
        to_return += "number:";
        // The count tells the parser how many bracketed addresses follow.
        to_return += toConvert.Address.size();
        to_return += " ";
        for (int i = 0; i < toConvert.Address.size(); i++)
        {
            to_return += "<";
            to_return += toConvert.Address.get(i);
            to_return += "> ";
        }
        return to_return;
    }
    
    Location(String _locationName, String _locationTitle, double _Latitude, double _Longitude, List<String> _Address)
    {
        locationName = _locationName;
        locationTitle = _locationTitle;
        Latitude = _Latitude;
        Longitude = _Longitude;
        // The caller's list itself is kept, replacing the empty list from the field initializer.
        Address = _Address;
    }
    
    String locationName;
    String locationTitle;
    double Latitude;
    double Longitude;
    List<String> Address = new ArrayList<String>();
    
    /**
     * The offsets 5, 6, 9, 10 and 7 are the lengths of the labels "name:", "title:", "latitude:",
     * "longitude:" and "number:". Each field runs up to the space before the next label.
     */
    static Location String_to_Location(String toConvert)
    {
        String name = "";
        String title = "";
        double latitude = 0;
        double longitude = 0;
        List<String> Addresses = new ArrayList<String>();
        int number = 0;
        int beginning_offset = 5;
        // In the example line "title:" starts at index 10, so the name is characters 5 to 8,
        // "Home", without the space before the label.
        int ending_offset = toConvert.indexOf("title:");
        name = toConvert.substring(beginning_offset,ending_offset - 1);
        beginning_offset = ending_offset + 6;
        ending_offset = toConvert.indexOf("latitude:",beginning_offset);
        title = toConvert.substring(beginning_offset,ending_offset - 1);
        beginning_offset = ending_offset + 9;
        ending_offset = toConvert.indexOf("longitude:",beginning_offset);
        // This slice keeps its trailing space, which Double.parseDouble ignores.
        String latitudeText = toConvert.substring(beginning_offset,ending_offset);
        latitude = Double.parseDouble(latitudeText);
        beginning_offset = ending_offset + 10;
        ending_offset = toConvert.indexOf("number:",beginning_offset);
        String longitudeText = toConvert.substring(beginning_offset,ending_offset);
        longitude = Double.parseDouble(longitudeText);
        beginning_offset = ending_offset + 7;
        // The count stops at the next space because Integer.parseInt does not accept surrounding
        // spaces.
        ending_offset = toConvert.indexOf(" ",beginning_offset);
        number = Integer.parseInt(toConvert.subSequence(beginning_offset,ending_offset).toString());
        for (int i = 0; i < number; i++)
        {
            // Each address is the text between the next "<" and ">" after the previous one, so the
            // count must match the bracketed items.
            beginning_offset = toConvert.indexOf("<",ending_offset)+1;
            ending_offset = toConvert.indexOf(">",beginning_offset);
            Addresses.add(toConvert.subSequence(beginning_offset,ending_offset).toString());
        }
        return new Location(name,title,latitude,longitude,Addresses);
    }
}
