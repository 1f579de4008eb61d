/*
 * Holds what is shared as plain serializable fields. Title, fullInfo, linkUrl and location are
 * fixed by one of the two constructors, which differ only in how the image is given: as an id
 * taken from an ImageModel, or as a URL. Every other field is null, or -1 for the image id, until
 * its setter is called. The image Uri is converted to text on the way in and parsed back on the
 * way out, so nothing stored here is outside the Serializable types.
 */
package com.zalsano.nextel.sharing;

import android.net.Uri;

import com.zalsano.nextel.models.mainmodels.ImageModel;

import java.io.Serializable;

/**
 * The content handed to ShareActivity (extra "message_object"): texts for the email body and the
 * social posts, the image to share and, for Twitter, the action to take. Fields left unset stay
 * null and are skipped by the share channels.
 */
public class ObjectToShare implements Serializable {

    /**
     * An explicit id stops deserialization from failing with InvalidClassException when the
     * compiler's computed default id would differ between builds of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * What kind of item is shared.
     */
    public enum Entity {
        NEWS
    }

    private String title;
    private String fullInfo;
    private String briefInfo;
    private String linkUrl;
    private String location;
    private String webSite2;
    private String webSite3;
    private String email;
    private String phone;
    private String address;
    private String pdfUrl;
    private String linkedId;
    private String twitter;
    private String facebook;
    private String contactPerson;
    private String date;
    private String time;
    private String price;
    /**
     * -1 when there is no image.
     */
    private int imageId = -1;
    private String imageUrl;
    /**
     * Kept as text, since Uri is not Serializable.
     */
    private String imageUri;
    /**
     * Enum constants are serialized by name, so the action survives being passed through an Intent
     * extra.
     */
    private TwitterModel.TwitterAction twitterAction;
    private String twitterStatusId;
    /**
     * Stored only through setEntity; like twitterAction, it serializes by constant name.
     */
    private Entity entity;

    /**
     * The image is kept by its id only.
     */
    public ObjectToShare(String title, String fullInfo, String linkUrl, String location, ImageModel image) {
        this.title = title;
        this.fullInfo = fullInfo;
        this.linkUrl = linkUrl;
        this.location = location;
        // Only the int is copied, so serializing this object never touches the ImageModel. A null
        // image gives -1, the same no-image value the field starts with.
        this.imageId = image == null ? -1 : image.getId();
    }

    /**
     * imageId keeps its initializer value of -1 here, so an object built this way has an image URL
     * but no image id.
     */
    public ObjectToShare(String title, String fullInfo, String linkUrl, String location, String imageUrl) {
        this.title = title;
        this.fullInfo = fullInfo;
        this.linkUrl = linkUrl;
        this.location = location;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getFullInfo() {
        return fullInfo;
    }

    public String getBriefInfo() {
        return briefInfo;
    }

    public void setBriefInfo(String briefInfo) {
        this.briefInfo = briefInfo;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLocation() {
        return location;
    }

    public String getWebSite2() {
        return webSite2;
    }

    public void setWebSite2(String webSite2) {
        this.webSite2 = webSite2;
    }

    public String getWebSite3() {
        return webSite3;
    }

    public void setWebSite3(String webSite3) {
        this.webSite3 = webSite3;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getLinkedId() {
        return linkedId;
    }

    public void setLinkedId(String linkedId) {
        this.linkedId = linkedId;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Callers should test for -1, not 0, to detect that there is no image id.
     */
    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Uri getImageUri() {
        // A new Uri is parsed on each call. Uri.parse does not validate the text, so any stored
        // string comes back as some Uri.
        return imageUri == null ? null : Uri.parse(imageUri);
    }

    public void setImageUri(Uri imageUri) {
        // A null Uri stores null, so getImageUri returns null again rather than a Uri parsed from
        // the text "null".
        this.imageUri = imageUri == null ? null : imageUri.toString();
    }

    public TwitterModel.TwitterAction getTwitterAction() {
        return twitterAction;
    }

    /**
     * The action and the status id are set separately, and nothing here checks that a RETWEET
     * action has a status id.
     */
    public void setTwitterAction(TwitterModel.TwitterAction twitterAction) {
        this.twitterAction = twitterAction;
    }

    /**
     * The tweet a RETWEET action refers to.
     */
    public String getTwitterStatusId() {
        return twitterStatusId;
    }

    /**
     * Kept as text, not a number, and returned unchanged by getTwitterStatusId.
     */
    public void setTwitterStatusId(String twitterStatusId) {
        this.twitterStatusId = twitterStatusId;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }
}
