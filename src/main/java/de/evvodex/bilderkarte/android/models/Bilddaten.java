/*
 * Holds the data of one photo file and reads, shows and writes its EXIF values. The constructor
 * fills the capture date, rotation, GPS position and pixel size in one pass, falling back to the
 * file's modified date from metadata-extractor and to a bounds-only decode. Title, keywords and
 * persons are read lazily by LoadMetadata the first time getTitel, getKeywords or getPersonen is
 * called, and the _metaDataLoaded flag keeps that to one read. BerechneInSampleSize and
 * LoadScaledDownBitmapForDisplayAsync use the stored size and rotation to decode a reduced,
 * upright bitmap. SaveGps, DeleteGps and SaveTitel rewrite EXIF tags in the file, switching to a
 * file descriptor from the caller when the file is not writable on API levels above M.
 */
package de.evvodex.bilderkarte.android.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;
import android.util.TimingLogger;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Face;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.makernotes.CanonMakernoteDirectory;
import com.drew.metadata.exif.makernotes.FujifilmMakernoteDirectory;
import com.drew.metadata.exif.makernotes.OlympusImageProcessingMakernoteDirectory;
import com.drew.metadata.exif.makernotes.PanasonicMakernoteDirectory;
import com.drew.metadata.exif.makernotes.SamsungType2MakernoteDirectory;
import com.drew.metadata.file.FileMetadataDirectory;
import com.google.android.gms.maps.model.LatLng;

import de.evvodex.bilderkarte.android.MainActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Bilddaten {
    // Bildparameter
    // Datei und Dateiname des Bildes
    private File _datei;
    /**
     * Last path segment of the canonical path, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg".
     */
    private String _dateiname;
    // Aufnahmedatum des Bildes und Koordinaten aus den Metadaten des Bildes
    private Date _aufnahmedatum;
    /**
     * Stays null when the file has no usable GPS tags, and DeleteGps sets it back to null.
     */
    private LatLng _location;
    // Ausmaße des Bildes in Pixeln
    private int _breite;
    /**
     * Both stay 0 if the constructor fails before the size step, and BerechneInSampleSize then
     * returns 1.
     */
    private int _hoehe;

    // Metadaten
    private boolean _metaDataLoaded = false;
    // Titel des Bildes
    private String _titel = "";
    // Markierungen
    private ArrayList<String> _keywords;
    // Personen
    private ArrayList<String> _personen;

    // Bilddrehung:
    // 0,90,180,270
    private int _rotation;
    // Rohwert Orientation aus den Exif-Daten
    private int _orientierung;

    // Beschreibungstext zum Aufnahmeort
    private String _PositionText;

    public Bilddaten(File datei) throws IOException{
        // Standard-Konstruktor
        // Setzt Grundattribute wie Aufnahmedatum, Bilddrehung (Exifdaten), Koordinaten, Ausmaße

        super();

        // Lokale Variablen
        Date davonAuf;
        SimpleDateFormat date_sdf;

        _datei = datei;
        // If the path has no '/', lastIndexOf returns -1 and the whole path becomes the name.
        setDateiname(_datei.getCanonicalPath().substring(_datei.getCanonicalPath().lastIndexOf('/') + 1));
        try {
            // Exif-Daten initialisieren
            ExifInterface exif = new ExifInterface(datei.getCanonicalPath());

            // Aufnahmedatum
            String str = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // The original capture time is preferred, and the general date tag is used only when
            // it is absent.
            if (str == null) str = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (str != null) {
                // SimpleDateFormat without a locale uses the default locale and time zone, so the
                // EXIF text is read as local time. A string that fails to parse leaves the date
                // null and does not fall back to the file date.
                date_sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss"); //2015:08:24 08:33:47
                try {
                    davonAuf = date_sdf.parse(str);
                    setAufnahmedatum(davonAuf);
                } catch (ParseException ex) {
                    Log.e("Bilddaten()","Uncaught exception",ex);
                }
            } else {
                // Only used when both date tags are missing entirely; this takes the file's
                // modification date as read by metadata-extractor.
                Metadata imMetadata = ImageMetadataReader.readMetadata(datei);
                // If readMetadata throws, the outer catch skips orientation, GPS and size, leaving
                // rotation 0, no location and size 0.
                if (imMetadata != null) {
                    FileMetadataDirectory fileDir = imMetadata.getFirstDirectoryOfType(FileMetadataDirectory.class);
                    if (fileDir != null) {
                        davonAuf = fileDir.getDate(FileMetadataDirectory.TAG_FILE_MODIFIED_DATE);
                        if (davonAuf != null) {
                            setAufnahmedatum(davonAuf);
                        }
                    }
                }
            }

            // Bilddrehung laden
            _orientierung = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Reset first, so every orientation value other than the three rotations, including
            // the mirrored ones, ends in the default branch with rotation 0.
            setRotation(0);

            // Example: a raw value of ORIENTATION_ROTATE_270 gives _rotation 270, which
            // LoadScaledDownBitmapForDisplayAsync later applies with preRotate.
            switch (getOrientierung()) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // Bild um 90 Grad nach rechts drehen
                    setRotation(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    // Bild um 180 Grad nach rechts drehen
                    setRotation(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Bild um 270 Grad nach rechts drehen
                    setRotation(270);
                    break;
                default:
                    // kein Drehen, da Normal
                    break;
            }

            // Koordinaten laden
            float[] koords = new float[2];
            if (exif.getLatLong(koords)) {
                // The bounds are exclusive, so a latitude of exactly 90.0 or a longitude of
                // exactly -180.0 is dropped and the location stays null.
                if (koords[0] > -90f && koords[0] < 90f && koords[1] > -180f && koords[1] < 180f) {
                    setLocation(new LatLng(koords[0], koords[1]));
                }
            }

            // Ausmaße des Bildes (nicht der abfotografierten Gegenstandes !!)

            setBreite(exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            setHoehe(exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            // Both values are replaced when either one is 0. With inJustDecodeBounds the decode
            // reads only the header and allocates no pixels.
            if (getBreite() == 0 || getHoehe() == 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; //Decode only image bounds
                BitmapFactory.decodeFile(datei.getCanonicalPath(), options);
                setHoehe(options.outHeight);
                setBreite(options.outWidth);
            }
        } catch (Exception ex){
            // A read failure only logs, so callers must expect null date and location and a
            // rotation of 0.
            Log.e("Bilddaten()","Uncaught exception",ex);
        }

    }

    // Grundattribute:

    /**
     * @return Datei
     */
    public File getDatei() {
        return _datei;
    }

    /**
     * @return Dateiname
     */
    public String getDateiname() {
        return _dateiname;
    }

    /**
     * @param dateiname Dateiname setzen (nur Dateiname, kein FQDN)
     */
    public void setDateiname(String dateiname) {
        _dateiname = dateiname;
    }

    /**
     * @return aktueller Drehwert des Bildes
     */
    public int getRotation() {
        return _rotation;
    }

    /**
     * @param rotation wird gesetzt
     */
    public void setRotation(int rotation) {
        // Not checked against 0/90/180/270; any value is passed on to preRotate.
        _rotation = rotation;
    }

    /**
     * @return gefundene Exifdaten (Rohwert)
     */
    public int getOrientierung() {
        return _orientierung;
    }

    /**
     * @param orientation wird gesetzt
     */
    public void setOrientierung(int orientation) {
        // Changes only the raw value and does not update _rotation, while
        // LoadScaledDownBitmapForDisplayAsync reads both.
        _orientierung = orientation;
    }

    /**
     * @return Koordinaten des Bildes
     */
    public LatLng getLocation() {
        return _location;
    }

    /**
     * @param location wird gesetzt
     */
    public void setLocation(LatLng location) {
        _location = location;
    }

    /**
     * @return Breite des Bildes
     */
    public int getBreite() {
        return _breite;
    }

    /**
     * @param breite wird gesetzt
     */
    public void setBreite(int breite) {
        _breite = breite;
    }

    /**
     * @return Höhe des Bildes
     */
    public int getHoehe() {
        return _hoehe;
    }

    /**
     * @param hoehe wird gesetzt
     */
    public void setHoehe(int hoehe) {
        _hoehe = hoehe;
    }

    /**
     * @return Aufnahmedatum des Bildes
     */
    public Date getAufnahmedatum() {
        return _aufnahmedatum;
    }

    /**
     * @param aufnahmedatum Aufnahmedatum setzen
     */
    public void setAufnahmedatum(Date aufnahmedatum) {
        _aufnahmedatum = aufnahmedatum;
    }

    // Metadaten
    // werden bei Bedarf - nachträglich - geladen
    private void LoadMetadata(File datei) {
        // Later calls return at once, so the file is parsed at most once per object.
        if (_metaDataLoaded) {
            return;
        }

        try {
            // Metadaten System EXIF
            // Titel wird nur über exif gefunden
            // Stichwörter können auch über exif gelesen werden

            _metaDataLoaded = true;

            Metadata metadata = ImageMetadataReader.readMetadata(datei);

            // obtain the Exif directory

            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            // The sub-IFD directory is tried only when there is no IFD0 directory, and the same
            // IFD0 tag constants are used on it.
            if (directory != null) {
                // query the tag's value
                // Titel
                setTitel(directory.getDescription(ExifIFD0Directory.TAG_WIN_TITLE));
                // Stichwörter
                String keywords = directory.getDescription(ExifIFD0Directory.TAG_WIN_KEYWORDS);
                if (keywords != null) {
                    // Example: "Urlaub;Strand" gives ["Urlaub", "Strand"], while an empty string
                    // gives a list with one empty entry.
                    setKeywords(new ArrayList<>(Arrays.asList(keywords.split(";"))));
                }
            } else {
                ExifSubIFDDirectory subDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
                if (subDirectory != null) {
                    // Titel
                    setTitel(subDirectory.getDescription(ExifIFD0Directory.TAG_WIN_TITLE));
                    // Stichwörter
                    String keywords = subDirectory.getDescription(ExifIFD0Directory.TAG_WIN_KEYWORDS);
                    if (keywords != null) {
                        setKeywords(new ArrayList<>(Arrays.asList(keywords.split(";"))));
                    }
                }
            }

            // Faces are read even when neither EXIF directory was found.
            LoadFaces(metadata);

        } catch (Exception ex) {
            Log.e("Bilddaten.LoadMetadata","Uncaught exception", ex);
            // Fehler, keine Metadaten -> nicht tragisch !
        }

    }
    /**
     * Makernote directories are tried in a fixed order: Panasonic, Canon, Fujifilm, Olympus,
     * Samsung. Only the first one present is used, even when it yields no names.
     */
    private void LoadFaces(Metadata metadata) {

        // Personen aus den Makernotes des jeweiligen Herstellers lesen
        PanasonicMakernoteDirectory direktoryPa = metadata.getFirstDirectoryOfType(PanasonicMakernoteDirectory.class);
        if (direktoryPa != null) { // Panasonic
            // Entries with a null name are skipped, and the list is stored even when empty, so
            // getPersonen may return an empty list instead of null.
            Face[] faces = direktoryPa.getRecognizedFaces();
            if (faces != null) {
                ArrayList<String> persons = new ArrayList<String>();
                for (Face face : faces) {
                    if (face.getName() != null) {
                        persons.add(face.getName());
                    }
                }
                setPersonen(persons);
            }
        } else { // Canon
            CanonMakernoteDirectory directoryCa = metadata.getFirstDirectoryOfType(CanonMakernoteDirectory.class);
            if (directoryCa != null) {
                // The text descriptions of both face-detect tags are stored as entries, and the
                // list is stored only when at least one is present.
                String szName1 = directoryCa.getDescription(CanonMakernoteDirectory.TAG_FACE_DETECT_ARRAY_1);
                String szName2 = directoryCa.getDescription(CanonMakernoteDirectory.TAG_FACE_DETECT_ARRAY_2);
                ArrayList<String> persons = new ArrayList<>();
                if (szName1 != null) {
                    persons.add(szName1);
                }
                if (szName2 != null) {
                    persons.add(szName2);
                }
                if (persons.size() > 0) {
                    setPersonen(persons);
                }
            } else { // Fujifilm
                FujifilmMakernoteDirectory directoryF = metadata.getFirstDirectoryOfType(FujifilmMakernoteDirectory.class);
                if (directoryF != null) {
                    // Fujifilm, Olympus and Samsung each give a single entry, the description text
                    // of one tag.
                    String szName1 = directoryF.getDescription(FujifilmMakernoteDirectory.TAG_FACES_DETECTED);
                    if (szName1 != null) {
                        ArrayList<String> persons = new ArrayList<>();
                        persons.add(szName1);
                        setPersonen(persons);
                    }
                } else {
                    OlympusImageProcessingMakernoteDirectory directoryOlympus = metadata.getFirstDirectoryOfType(OlympusImageProcessingMakernoteDirectory.class);
                    if (directoryOlympus != null) {
                        String szName1 = directoryOlympus.getDescription(OlympusImageProcessingMakernoteDirectory.TagFacesDetected);
                        if (szName1 != null) {
                            ArrayList<String> persons = new ArrayList<>();
                            persons.add(szName1);
                            setPersonen(persons);
                        }
                    } else {
                        SamsungType2MakernoteDirectory directorySamsung = metadata.getFirstDirectoryOfType(SamsungType2MakernoteDirectory.class);
                        if (directorySamsung != null) {
                            String szName1 = directorySamsung.getDescription(SamsungType2MakernoteDirectory.TagFaceName);
                            if (szName1 != null) {
                                ArrayList<String> persons = new ArrayList<>();
                                persons.add(szName1);
                                setPersonen(persons);
                            }
                        }
                    }
                }
            }
        }
    }

    //Titel
    /**
     * @return wenn vorhanden, den Titel des Bildes
     */
    public String getTitel() {
        // Metadaten lesen
        LoadMetadata(getDatei());
        // The lazy read runs before the field is returned, so a title appears only after the first
        // call.
        return _titel;
    }

    private void setTitel(String titel) {
        // Compares references, and null is stored as "" so getTitel never returns null.
        if (_titel != titel) {
            if (titel == null) {
                _titel = "";
            } else {
                _titel = titel;
            }
        }
    }

    //Markierungen
    /**
     * @return Markierungen des Bildes zu einem String gefügt (wenn vorhanden)
     */
    public String getMarkierungen() {
        // Metadaten lesen
        if ((getKeywords()!=null) && (getKeywords().size()!=0)) {
            // getKeywords is called up to three times, but the flag limits the file read to one.
            StringBuilder sb_ma = new StringBuilder();
            for (String ma:getKeywords()) {
                sb_ma.append(ma);
                sb_ma.append(", ");
            }
            String str_ma = sb_ma.toString();
            // Removes the trailing ", ", e.g. ["a", "b"] gives "a, b". The non-empty check ensures
            // there is something to cut.
            str_ma = str_ma.substring(0, str_ma.length() - 2);
            return str_ma;
        } else {
            return "";
        }
    }

    /**
     * @return Arraylist mit Markierungen zum Bild
     */
    public ArrayList<String> getKeywords() {
        // Metadaten lesen
        LoadMetadata(getDatei());
        return _keywords;
    }

    private void setKeywords(ArrayList<String> keywords) {
        // Stores the caller's list itself, without copying it.
        if (_keywords != keywords) {
            _keywords = keywords;
        }
    }

    //Personen
    /**
     * @return Personen im Bild zu einem String gefügt (wenn vorhanden)
     */
    public String getPersonenText() {
        // Metadaten lesen
        if ((getPersonen()!=null) && (getPersonen().size()!=0)) {
            // Same joining as getMarkierungen, e.g. ["Anna"] gives "Anna".
            StringBuilder sb_p = new StringBuilder();
            for (String p:getPersonen()) {
                sb_p.append(p);
                sb_p.append(", ");
            }
            String str_p = sb_p.toString();
            str_p = str_p.substring(0, str_p.length() - 2);
            return str_p;
        } else {
            return "";
        }
    }

    /**
     * @return Arraylist mit Namen der Personen im Bild
     */
    public ArrayList<String> getPersonen() {
        // Metadaten lesen
        LoadMetadata(getDatei());
        return _personen;
    }

    private void setPersonen(ArrayList<String> persons) {
        if (_personen != persons) {
            _personen = persons;
        }
    }


    /**
     * Beschreibt den Ort der Aufnahme
     * @return Beschreibungstext zum Aufnahmeort
     */
    public String getPositionText() {
        // Nothing in this class sets this field, so it is null until setPositionText is called.
        return _PositionText;
    }

    /**
     * Setzt den Beschreibungstext des Bildes
     * @param positionText Beschreibungstext zum Aufnahmeort
     */
    public void setPositionText(String positionText) {
        if (_PositionText != positionText){
            _PositionText = positionText;
        }
    }

    /**
     * Rect holds ints, so whole-degree bounds are compared with the double coordinates, and all
     * bounds are inclusive. Top must be the lower latitude: Rect(5, 47, 15, 55) contains latitude
     * 50, longitude 10 and gives true. Without a location it returns false.
     */
    public Boolean IsInRange(Rect MapRange) {
        if ((getLocation() != null)) {
            if ((MapRange.left <= getLocation().longitude) && (MapRange.right >= getLocation().longitude)) {
                if ((MapRange.top <= getLocation().latitude) && (MapRange.bottom >= getLocation().latitude)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lines are separated by "\n\r". The keyword and person checks trigger the lazy metadata read.
     */
    public String getToolTipInfo() {
        SimpleDateFormat simpleDateFormat;
        SimpleDateFormat simpleTimeFormat;
        StringBuilder sb = new StringBuilder();
        simpleDateFormat = new SimpleDateFormat("yyyy - MM - dd", Locale.getDefault());
        // Z appends the zone offset, e.g. "08:33+0200", using the device's default time zone.
        simpleTimeFormat = new SimpleDateFormat("HH:mmZ", Locale.getDefault());

        sb.append(getDateiname() + "\n\r");
        if (getAufnahmedatum() != null) {
            Date date = new Date();
            date.setTime(getAufnahmedatum().getTime());
            sb.append("Aufnahme am: "+simpleDateFormat.format(date) + " - " + simpleTimeFormat.format(date) + "\n\r");
        }
        if (getKeywords() != null && getKeywords().size() > 0) {
            sb.append("Markierungen: " + getMarkierungen() + "\n\r");
        }
        if (getPersonen() != null && getPersonen().size() > 0) {
            sb.append("Personen: " + getPersonenText() + "\n\r");
        }

        String str = sb.toString();
        if ((str != null)&&(str != "")) {
            if(str.endsWith("\n\r")) {
                // Cuts the separator after the last line.
                return str.substring(0, str.length()-2);
            }
            return str;
        } else {
            return null;
        }
    }

    /**
     * Finds the largest power of two that keeps both halved sides above the limits. Example: a
     * 4000x3000 image with limits 1000x1000 gives halves 2000 and 1500; with 1 both exceed 1000,
     * so the value becomes 2; 1500/2 = 750 ends the loop, giving 2 and a 2000x1500 decode.
     */
    public int BerechneInSampleSize(int breiteMax, int hoeheMax) {

        int inSampleSize = 1;

        try {
            int hoehe = getHoehe();
            int breite = getBreite();

            // The stored size is the unrotated one, so for a 90° image the stored width is
            // compared with breiteMax.
            if (hoehe > hoeheMax || breite > breiteMax) {

                int halfHeight = (int) ((float) hoehe / 2);
                int halfWidth = (int) ((float) breite / 2);

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (((double) halfHeight / inSampleSize) > hoeheMax && ((double) halfWidth / inSampleSize) > breiteMax) {
                    inSampleSize *= 2;
                }
            }
        }
        catch (Exception Ex) {
            // Standardwerte benutzen
        }
        return inSampleSize;
    }

    /**
     * Decodes on the calling thread and blocks until the bitmap is ready.
     */
    public Bitmap LoadScaledDownBitmapForDisplayAsync(int breiteMax, int hoeheMax) throws IOException {

        TimingLogger timings = new TimingLogger("Bilddaten","LoadScaledDownBitmapForDisplayAsync");
        timings.addSplit("Start");
        // No bounds pass is done here; the sample size comes from the size stored by the
        // constructor.
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Messpunkt 1
        timings.addSplit("Schritt 001 beendet");

        // Calculate inSampleSize
        options.inSampleSize = BerechneInSampleSize(breiteMax, hoeheMax);

        // Messpunkt 2
        timings.addSplit("Schritt 002 beendet");

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bimap = BitmapFactory.decodeFile(getDatei().getCanonicalPath(), options);

        // Messpunkt 3
        timings.addSplit("Schritt 003 beendet");

        Matrix matrix = new Matrix();

        // The matrix uses _rotation, which is 0 unless the raw value was one of the three ROTATE
        // constants. For other values the matrix stays identity and an unrotated copy is returned.
        // A file that cannot be decoded gives null.
        if (bimap != null && getOrientierung() != ExifInterface.ORIENTATION_UNDEFINED) {

              // Messpunkt 4
            timings.addSplit("Schritt 004 beendet");

            // For 90 and 270 degrees createBitmap sizes the result to the rotated bounds, so a
            // 2000x1500 decode becomes 1500x2000.
            matrix.preRotate(getRotation());
            // Messpunkt 5
            timings.addSplit("Schritt 005 beendet");
            timings.addSplit("Ende");
            timings.dumpToLog();
            // The decoded bitmap is passed to createBitmap and is not recycled here.
            return Bitmap.createBitmap(bimap, 0, 0, bimap.getWidth(), bimap.getHeight(), matrix, true);
        }
        // Messpunkt 6
        timings.addSplit("Schritt 06 beendet");
        timings.addSplit("Ende");
        timings.dumpToLog();
        return bimap;
    }

    /**
     * Any exception, including a null location, makes the method return false. The path-based
     * ExifInterface is kept when the file is writable, on API M or lower, or when no descriptor is
     * returned.
     */
    public boolean SaveGps(MainActivity cont){
        String fileName = null;
        try {
            fileName = getDatei().getCanonicalPath();
            ExifInterface exif = new ExifInterface(fileName);
            if(!getDatei().canWrite()) {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if(currentapiVersion > android.os.Build.VERSION_CODES.M) {
                    FileDescriptor fd;
                    fd = cont.getFileDescriptor(fileName);
                    if(fd != null) {
                        // The descriptor comes from the activity and lets saveAttributes write
                        // without direct file access.
                        exif = new ExifInterface(fd);
                    }
                }
            }
            // Example: latitude 48.1375 gives "48/1,8/1,15000/1000,". Truncation can make the last
            // value one lower because of floating-point error.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ConvertToDmsString(getLocation().latitude));
            // The degree strings drop the sign, so the hemisphere letter carries it.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, LatitudeRef(getLocation().latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, ConvertToDmsString(getLocation().longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, LongitudeRef(getLocation().longitude));
            exif.saveAttributes();
        }
        catch(Exception Ex) {
            return false;
        }
        return true;
    }

    /**
     * Takes IContentFileDescriptor for the descriptor lookup, while SaveGps and SaveTitel take
     * MainActivity.
     */
    public boolean DeleteGps(IContentFileDescriptor cont){
        String fileName = null;
        try {
            fileName = getDatei().getCanonicalPath();
            ExifInterface exif = new ExifInterface(fileName);
            if(!getDatei().canWrite()) {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if(currentapiVersion > android.os.Build.VERSION_CODES.M) {
                    FileDescriptor fd;
                    fd = cont.getFileDescriptor(fileName);
                    if(fd != null) {
                        exif = new ExifInterface(fd);
                    }
                }
            }
            // The GPS tags are removed.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, null);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, null);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, null);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, null);
            exif.saveAttributes();

            // Cleared only after saveAttributes succeeds, so a failed write leaves the in-memory
            // location in place.
            setLocation(null);
        }
        catch(Exception Ex) {
            return false;
        }
        return true;
    }

    /**
     * Writes TAG_IMAGE_DESCRIPTION through the same path-or-descriptor choice as SaveGps.
     */
    public boolean SaveTitel(MainActivity cont, final String newTitle){
        String fileName = null;
        try{
            fileName = getDatei().getCanonicalPath();

            // Exif-Daten initialisieren
            ExifInterface exif = new ExifInterface(fileName);

            if(!getDatei().canWrite()) {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if(currentapiVersion > android.os.Build.VERSION_CODES.M) {
                    FileDescriptor fd;
                    fd = cont.getFileDescriptor(fileName);
                    if(fd != null) {
                        exif = new ExifInterface(fd);
                    }
                }
            }
            getDatei().canWrite();
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, newTitle);
            exif.saveAttributes();
            // Set directly, bypassing setTitel, so a null newTitle is stored as null here. It is
            // reached only after the file was saved.
            _titel = newTitle;
            return true;
        }
        catch (Exception Ex) {
            return false;
        }
    }

    /**
     * Formats the absolute value as EXIF rationals: degrees/1, minutes/1 and seconds×1000/1000,
     * each truncated. Example: -122.5 gives "122/1,30/1,0/1000,".
     */
    public static String ConvertToDmsString(double loc) {
        final long oneK = 1000;
        double val = Math.abs(loc);
        int deg = (int)val;
        double minutes = val * 60.0 - deg * 60.0;
        int min = (int)minutes;
        int dms = (int)((minutes * 60.0 - min * 60.0) * oneK);
        return deg + "/1," + min + "/1," + dms + "/" + oneK + ",";
    }
    public static String LatitudeRef(double loc) {
        // Zero counts as north.
        return loc < 0.0 ? "S" : "N";
    }
    public static String LongitudeRef(double loc) {
        // Zero counts as east.
        return loc < 0.0 ? "W" : "E";
    }
}
