/*
 * Holds one address-book contact and moves it between the server record (RtuContactInfo) and a
 * Base64-wrapped vCard. The RtuContactInfo constructor and update(RtuContactInfo) split the server
 * name into last and first name, and getServerDisplayName joins them back in that order.
 * createVCard writes names, company, phones and one photo into a vCard, and loadDataFromVCard
 * reads the same properties back. All fields are public, and lists passed to the constructor or
 * update are stored by reference, so callers and this object share them.
 */
package ru.beldavo.rtuprototype.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameters.ImageTypeParameter;
import ezvcard.parameters.TelephoneTypeParameter;
import ezvcard.types.OrganizationType;
import ezvcard.types.PhotoType;
import ezvcard.types.StructuredNameType;
import ezvcard.types.TelephoneType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class RtuClientContact {
    private static final String TAG = RtuClientContact.class.getSimpleName();

    /**
     * Guid that isIntegrationContact checks for, compared ignoring case.
     */
    public static String CUSTOM_GUID_FOR_NON_RTU_CONTACT = "CUSTOM_GUID_FOR_NON_RTU_CONTACT";


    public String firstName;
    public String lastName;
    public String number;
    public Bitmap photo;
    public Bitmap thumbnailPhoto;

    public boolean isDeleted;
    /**
     * Sync state: the plain constructor sets 0 and the server constructor sets 1000; toString
     * names 1001 as added and 1002 as edited, and shows any other value as none.
     */
    public int mark;
    /**
     * Server guid, or "" for a contact built locally; findLocalContactByGuid skips empty guids.
     */
    public String guid;
    public String rawId;
    public String email;
    public String jid;
    /**
     * Extra phones besides number; createVCard and toString iterate it, so it must not be set to
     * null.
     */
    public List<String> additionalNumbers = new ArrayList<>();
    public List<RtuClientGroup> groups = new ArrayList<>();
    /**
     * Group guids copied from the server record, kept apart from the client-side groups list.
     */
    public List<String> serverGroupGuids = new ArrayList<String>();
    public String company;
    public boolean isFavorite;
    public long changeTime;
    public long contactId;

    public RtuClientContact() {

    }

    /**
     * Leaves guid and rawId empty and mark 0, so the contact has no server identity yet.
     */
    public RtuClientContact (String firstName, String lastName, String phoneNumber, Bitmap photo, String _email, String _jid, String _company, List<String> _additionalNumbers) {
        this.firstName = firstName;
        this.lastName = lastName;
        number = phoneNumber;
        this.photo = photo;
        isDeleted = false;
        mark = 0;
        guid = "";
        rawId = "";
        email = _email;
        jid = _jid;
        additionalNumbers = _additionalNumbers;
        company = _company;
        changeTime = 0;
    }

    public RtuClientContact (RtuContactInfo c) {
        // The server name is "Last First": "Ivanov Ivan Petrovich" gives lastName Ivanov and
        // firstName Ivan, and any third word is dropped. A single word, or an empty name (split
        // gives one empty part), becomes firstName with an empty lastName.
        String nameParts[] = c.name.split("\\s+");
        if (nameParts.length >= 2) {
            firstName = nameParts[1];
            lastName = nameParts[0];
        } else {
            firstName = c.name;
            lastName = "";
        }
        number = c.number;
        isDeleted = false;
        // isFavorite keeps its default false here; only update(RtuContactInfo) copies it from the
        // server.
        mark = 1000;
        guid = c.guid;
        rawId = "";
        email = c.email;
        jid = c.jid;
        company = "";
        changeTime = c.changeTime;
        for (RtuGroupInfo groupInfo : c.groups) {
            serverGroupGuids.add(groupInfo.guid);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ");
        builder.append(firstName);
        builder.append(", ");
        builder.append(lastName);
        builder.append(", ");
        builder.append(number);
        builder.append(", ");
        builder.append("additional numbers: ");
        // The loop variable hides the number field, so these are the additional numbers only.
        for (String number : additionalNumbers) {
            builder.append(number + " ");
        }
        builder.append(", ");
        builder.append("is_deleted = " + isDeleted);
        builder.append(", ");
        builder.append("guid = " + guid);
        builder.append(", ");
        builder.append("rawId = " + rawId);
        builder.append(", ");
        builder.append("email = " + email);
        builder.append(", ");
        builder.append("jid = " + jid);
        builder.append(", ");
        builder.append("company = " +company);
        builder.append(", ");
        if (mark == 1001) builder.append("SYNC_MARK_ADDED");
        else if (mark == 1002) builder.append("SYNC_MARK_EDITED");
        else builder.append("SYNC_MARK_NONE");
        builder.append(", ");
        if (photo != null) builder.append("with photo");
        else builder.append("with out photo");
        builder.append(", ");
        builder.append("is_favorite = " + isFavorite);
        builder.append(",");
        builder.append("rc_change_time = " +changeTime);
        builder.append(",");
        builder.append(" }");
        return builder.toString();
    }

    /**
     * Changes only the editable fields; guid, rawId, mark, isDeleted, isFavorite and the group
     * lists stay as they were.
     */
    public void update(String firstName, String lastName, String number, Bitmap photo, String email, String jid, String company, List<String> additionalNumbers) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
        this.number = number;
        this.photo = photo;
        this.jid = jid;
        this.email = email;
        this.additionalNumbers = additionalNumbers;
    }

    /**
     * Splits the name the same way as the RtuContactInfo constructor. It leaves guid, company,
     * mark and serverGroupGuids untouched, so a re-sync does not drop the local company.
     */
    public void update(RtuContactInfo c) {
        String nameParts[] = c.name.split("\\s+");
        if (nameParts.length >= 2) {
            firstName = nameParts[1];
            lastName = nameParts[0];
        } else {
            firstName = c.name;
            lastName = "";
        }
        number = c.number;
        jid = c.jid;
        email = c.email;
        isFavorite = c.isFavorite();
        changeTime = c.changeTime;
    }

    /**
     * Starts from the old vCard so that properties not handled here survive the round trip. If the
     * old one is null, or Ezvcard finds no vCard in it, an empty vCard is used. Invalid Base64
     * makes Base64.decode throw IllegalArgumentException.
     */
    public String createVCard(String oldVCard, boolean isNewVms) {
        VCard vcard = null;
        if (oldVCard == null) {
            vcard = new VCard();
            RtuLog.i(TAG + ": VCard creator: old VCard is null, create new");
        } else {
            RtuLog.i(TAG + ": VCard creator: using old VCard");
            String sVcard = new String(Base64.decode(oldVCard, Base64.DEFAULT));
            vcard = Ezvcard.parse(sVcard).first();
            if (vcard == null) {
                RtuLog.i(TAG + ": VCard creator: can't parse old VCard, create new");
                vcard = new VCard();
            }
        }

        // Name, organization, phones and photos are cleared before being set, so the result holds
        // only this object's values for them.
        if (vcard.getStructuredNames() != null) vcard.getStructuredNames().clear();
        StructuredNameType structuredName = new StructuredNameType();
        structuredName.setFamily(lastName);
        structuredName.setGiven(firstName);
        vcard.setStructuredName(structuredName);

        if (vcard.getOrganizations() != null) vcard.getOrganizations().clear();
        // With a null company, any old organization stays cleared and none is written.
        if (company != null) {
            OrganizationType org = new OrganizationType();
            org.addValue(company);
            vcard.setOrganization(org);
        }

        vcard.removeTypes(TelephoneType.class);
        // The main number is tagged "main" and each additional number VOICE; loadDataFromVCard
        // does not read these types, and tells the main number apart by comparing normalized text
        // instead.
        TelephoneTypeParameter paramMainPhone = TelephoneTypeParameter.get("main");
        vcard.addTelephoneNumber(number, paramMainPhone);
        for (String additionalNumber : additionalNumbers) {
            vcard.addTelephoneNumber(additionalNumber, TelephoneTypeParameter.VOICE);
        }

        // isNewVms chooses the full photo, otherwise the thumbnail; if the chosen one is null, the
        // vCard has no photo.
        Bitmap limitedBitmap = (isNewVms) ? this.photo : this.thumbnailPhoto;
        vcard.removeTypes(PhotoType.class);
        if (limitedBitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, and Android ignores the quality argument for it.
            limitedBitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
            byte[] byteArray = stream.toByteArray();
            PhotoType photoType = new PhotoType(byteArray, ImageTypeParameter.PNG);
            vcard.addPhoto(photoType);
        }

        String vcardString = Ezvcard.write(vcard).version(VCardVersion.V3_0).go();

        // Base64.DEFAULT inserts line breaks; the decode calls in this class use the same flag.
        return Base64.encodeToString(vcardString.getBytes(), Base64.DEFAULT);
    }

    /**
     * A null input, or text in which Ezvcard finds no vCard, changes nothing.
     */
    public void loadDataFromVCard(String vCard) throws RtuParserErrorException {
        if (vCard == null) return;
        String sVcard = new String(Base64.decode(vCard, Base64.DEFAULT));
        VCard vcard = Ezvcard.parse(sVcard).first();
        String givenName = null;
        String familyName = null;
        if (vcard != null) {
            StructuredNameType structuredName = vcard.getStructuredName();
            // Names are overwritten only when the vCard has a structured name, with missing parts
            // becoming ""; company likewise keeps its old value unless an organization value
            // exists.
            if (structuredName != null) {
                givenName = structuredName.getGiven();
                familyName = structuredName.getFamily();
                if (givenName != null) firstName = givenName;
                else firstName = "";
                if (familyName != null) lastName = familyName;
                else lastName = "";
            }
            OrganizationType org = vcard.getOrganization();
            if (org != null && org.getValues().size() > 0) {
                company = org.getValues().get(0);
            }
            // Phones are rebuilt from the vCard. A phone whose normalized form equals the current
            // number replaces number with the vCard's own text; every other phone becomes an
            // additional number. Later phones are compared with that replaced text, not the
            // normalized one.
            additionalNumbers.clear();
            List<TelephoneType> numbers = vcard.getTelephoneNumbers();
            for (TelephoneType number : numbers) {
                String normTelephone = Utils.normalizeNumber(number.getText());
                if (normTelephone.equals(this.number)) {
                    this.number = number.getText();
                } else {
                    additionalNumbers.add(number.getText());
                }
            }
            List<PhotoType> photos = vcard.getPhotos();
            // Only the first photo is used, and the photo is kept when the vCard has none. If
            // BitmapFactory cannot decode the bytes, it returns null and photo becomes null.
            if (photos.size() > 0) {
                PhotoType photo = photos.get(0);
                byte[] bytes = photo.getData();
                String photoUrl = photo.getUrl();
                if (bytes != null) {
                    this.photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } else if (photoUrl != null) {
                    try {
                        // A photo given as a URL value is tried as Base64 data in case the image
                        // was stored inline that way.
                        bytes = android.util.Base64.decode(photoUrl, Base64.DEFAULT);
                        this.photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (IllegalArgumentException e) {
                        // a link, not Base64: no photo
                    }
                }
            }
        }
    }

    public static RtuClientContact findLocalContactByGuid( List<RtuClientContact> allContacts, String guid) {
        RtuClientContact foundContact = null;
        for (RtuClientContact c : allContacts) {
            // Empty guids are skipped, so searching for "" never matches a local-only contact; the
            // first match wins, and the result is null when none match.
            if (!c.guid.isEmpty() && c.guid.equals(guid)) {
                foundContact = c;
                break;
            }
        }
        return foundContact;
    }

    /**
     * The order is "Last First", the server form the constructor and update parse. The company is
     * used only when both names are empty, and
     * "undefined" when it is empty too.
     */
    public String getServerDisplayName() {
        // TextUtils.isEmpty treats null as empty. Example: firstName "Ivan" with lastName null
        // gives "Ivan".
        String name = null;
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
            name = lastName + " " + firstName;
        else if (!TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) name = firstName;
        else if (TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) name = lastName;
        else if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)
                && !TextUtils.isEmpty(company)) name = company;
        else name = "undefined";
        return name;
    }

    public boolean isIntegrationContact() {
        // Case-insensitive, so "custom_guid_for_non_rtu_contact" also matches.
        return guid.equalsIgnoreCase(CUSTOM_GUID_FOR_NON_RTU_CONTACT);
    }
}
