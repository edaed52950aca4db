/*
 * Holds the metadata of one content item: text, images, dates, map coordinates, sharing flags,
 * popup display settings, zoom radii and geofences. A header is either built from a string-keyed
 * map, with each entry converted through SafeCast, or created empty and then filled by deserialize
 * or deepCopy. serialize and deserialize write and read a fixed sequence of UTF strings and
 * primitives that must stay in the same order on both sides, with the radius fields last so that
 * shorter streams still load. equals and hashCode identify a header by cid alone, while deepEquals
 * compares the stored data to tell whether a header with the same cid has changed.
 */
package com.talreria.core.model;

import android.util.Log;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContentHeader implements Serializable {
	// Generated serial id
	private final static long serialVersionUID = -658971908765861061L;

	/**
	 * Built from the simple class name; deserialize logs under it when a stream ends before the
	 * radius fields.
	 */
	private final static String TAG = ContentHeader.class.getSimpleName();

	/**
	 * Public map keys; the constructor reads these six to fill the popup view settings.
	 */
	public final static String POPUP_VIEW_ANIMATION = "PopupViewAnimation";
	public final static String POPUP_VIEW_SIZE = "PopupViewSize";
	public final static String POPUP_VIEW_CORNER_STYLE = "PopupViewCornersStyle";
	public final static String POPUP_VIEW_TRANSPARENCY = "PopupViewTransparency";
	public final static String POPUP_VIEW_SHOW_NATIVE_CLOSE_BUTTON = "PopupViewShowNativeCloseButton";
	public final static String IS_POPUP_VIEW = "ShowInPopupView";

	public final static String ANIMATED_VIEW = "Animate";

	//geofencing
	public final static String USE_MULTIPLE_LOCATIONS = "UseMultipleLocations";
	public final static String USE_LOCATION_AND_RADIUS = "UseLocationAndRadius";
	/**
	 * The constructor reads this key into disableAppRefresh.
	 */
	public final static String DISABLE_REFRESH_ON_APP_ACTIVATION = "DisableRefreshOnAppActivation";

	public final static String CONTENT_TYPE_LIST = "List";
	public final static String CONTENT_TYPE_REDIRECT = "Redirect";
	public final static String CONTENT_TYPE_DOCUMENT = "Document";
	public final static String CONTENT_TYPE_VIDEO = "Video";
	public final static String CONTENT_TYPE_IMAGE = "Image";
	public final static String CONTENT_TYPE_CALENDAR = "Calendar";
	public final static String CONTENT_TYPE_HTML = "HTML";
	public final static String CONTENT_TYPE_MODAL_HTML = "ModalHTML";
	public static final String CONTENT_TYPE_POSTCARD = "VirtualPostcards";
	public static final String CONTENT_TYPE_LOYALTY_LINK = "LoyaltyLink";
	public static final String CONTENT_TYPE_STATIC = "Static";
	public static final String CONTENT_TYPE_STATIC_DISPLAY = "StaticDisplay";
	public static final String CONTENT_TYPE_DEVICE_NAME = "DeviceName";
	public static final String CONTENT_TYPE_INDOOR_WAGERING = "BeaconsRequired";
	public static final String CONTENT_TYPE_SSID_REQUIRED = "SSIDRequired";
	public static final String CONTENT_TYPE_LIST_GRID = "ListGrid";

	public static final String CONTENT_TYPE_MAIL = "Email";
	public static final String CONTENT_TYPE_SMS = "SMS";
	public static final String CONTENT_TYPE_PHONE = "Phone";
	public static final String CONTENT_TYPE_GEO_POSITION = "GeoPosition";
	public static final String CONTENT_TYPE_GEO_LIST = "GeoList";
	public static final String CONTENT_TYPE_QR = "QR";
	public static final String CONTENT_TYPE_HTML5Game = "HTML5Game";
	public static final String CONTENT_TYPE_PLAY_4_FUN = "Play4Fun";
	public static final String CONTENT_TYPE_GROUP_LIST = "GroupList";
	public static final String CONTENT_TYPE_AUDIO = "Audio";

	public static final String CONTENT_TYPE_GAME_BLACKJACK = "GameBlackJack";
	public static final String CONTENT_TYPE_GAME_ROULETTE = "GameRoulette";
	public static final String CONTENT_TYPE_GAME_VIDEOPOKER = "GameVideoPoker";
	public static final String CONTENT_TYPE_GAME_IAP_VIDEOPOKER = "GameIAPVideoPoker";
	public static final String CONTENT_TYPE_GAME_IAP_ROULETTE = "GameIAPRoulette";
	public static final String CONTENT_TYPE_GAME_IAP_BLACKJACK = "GameIAPBlackJack";
	public static final String CONTENT_TYPE_GAME_TOTALBLAST = "GameTotalBlast";
	public static final String CONTENT_TYPE_GAME_WILDHUSKIES = "GameWildHuskies";
	public static final String CONTENT_TYPE_GAME_EMERALDFALLS= "GameEmeraldFalls";
	public static final String CONTENT_TYPE_GAME_ALL_THAT_JAZZ = "GameAllThatJazz";
	public static final String CONTENT_TYPE_WAGERING_FREE_PLAY = "MobileWageringFreePlay";

	public static final String CONTENT_TYPE_HTML_ACTIVE_LOCATION = "HTMLActiveLocation";
	public static final String CONTENT_TYPE_HTML_PUSH_TAGS = "HTMLPushTags";
	public static final String CONTENT_TYPE_HTML_UNIQUEID = "HTMLUniqueID";
	public static final String CONTENT_TYPE_HTML_CALLBACK_URL = "HTMLCallbackURL";

	public static final String CONTENT_TYPE_BEACONS_MAP = "BeaconsMap";

	public static final String CONTENT_TYPE_ZAPPAR = "Zappar";

	/**
	 * Private map keys for the remaining fields. The constructor reads each of them exactly once;
	 * the stream written by serialize stores values by position and carries no keys.
	 */
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";

	private static final String SECONDARY_LATITUDE = "SecondaryLatitude";
	private static final String SECONDARY_LONGITUDE = "SecondaryLongitude";

	private static final String TITLE = "Title";
	private static final String SUMMARY = "Summary";
	private static final String IMAGE_SRC = "ImageSrc";
	private static final String SUMMARY_IMAGE_SRC = "SummaryImageSrc";
	private static final String TABLE_CELL_COLOR = "TableCellColor";
	private static final String IS_FOR_ZOOM = "IsForZoom";
	private static final String IS_FOR_RATING = "IsForRating";
	private static final String IS_FOR_TWITTER = "IsForTwitter";
	private static final String IS_FOR_FACEBOOK = "IsForFacebook";
	private static final String IS_FOR_TELL_FRIEND = "IsForTellFriend";
	private static final String IS_FOR_BOOKMARK = "IsForBookmark";
	private static final String IMAGE_HEIGHT = "ImageHeight";
	private static final String IMAGE_WIDTH = "ImageWidth";
	private static final String SUMMARY_IMAGE_HEIGHT = "SummaryImageHeight";
	
	private static final String COLOR_CODE = "ColorCode";
	private static final String CID = "CID";
	
	private static final String CONTENT_DATA_TYPE = "ContentDataType";
	private static final String CONTENT_TYPE = "ContentType";
	private static final String HAS_CONTENT = "HasContent";
	
	private static final String EXPIRATION_DATE = "ExpirationDate";
	private static final String DATE = "Date";

	private static final String HIDE_NAV_BAR = "HideNavigationBar";
	private static final String DISABLE_SCROLLING = "DisableNativeScrolling";

	private static final String PUSH_DATE = "PushDate";

	private static final String DISPLAY_INTERVAL = "DisplayInterval";
	private static final String ZOOM_RADIUS = "ZoomRadius";
	private static final String SECONDARY_ZOOM_RADIUS = "SecondaryZoomRadius";
	private static final String SECONDARY_RADIUS_INTERVAL = "IntervalToSecondaryRadius";
	private static final String EXTERNAL_REFERENCE = "ExternalReference";

	private static final String MULTIPLE_LOCATIONS = "GeofencingMultipleLocations";
	private static final String GEOFENCING_TYPE = "GeofencingType";
	private static final String MULTIPLE_LOCATIONS_TIMEOUT = "MultipleLocationsTimeout";

	private String title;
	private String summary;
	private String image;
	/**
	 * Identity of the header: equals and hashCode use only this field, and deepEquals checks it
	 * before anything else.
	 */
	private String cid;
	private String contentDataType;
	private String contentType;
	
	/**
	 * Kept as given. Only getExpirationDate substitutes a value, and only when expirationDate is
	 * missing. getDate, getPushDate, deepEquals and serialize all use the raw fields.
	 */
	private Date date;
	private Date expirationDate;
	private Date pushDate;

	/**
	 * Zero until set from the map or the stream. deepEquals compares these coordinates by their
	 * bit patterns.
	 */
	private double latitude = 0d;
	private double longitude = 0d;

	private double secondaryLatitude = 0d;
	private double secondaryLongitude = 0d;

	private String colorCode;
	private String tableCellColor;
	private String summaryImageSrc;
	
	private int imageHeight;
	private int imageWidth;
	private int summaryImageHeight;
	
	/**
	 * Local state that is never read from the map. The constructor sets it false, and serialize,
	 * deserialize and deepCopy all carry it. deepEquals ignores it, so marking a header viewed
	 * does not make it count as changed.
	 */
	private boolean viewed;
	private boolean forZoom;
	private boolean hasContent;
	private boolean forRating;
	private boolean forTellFriend;
	private boolean forBookmark;
	private boolean forFacebook;
	private boolean forTwitter;
	private boolean disableAppRefresh;

	private boolean isPopupView;
	private String popupViewAnimation;
	private String popupViewSize;
	private String popupViewCornerStyle;
	private float popupViewTransparency;
	private boolean popupViewShowCloseButton;

	private boolean hideNavBar;
	private boolean disableScrolling;

	/**
	 * Radius values stay as the strings SafeCast produced; nothing in this class parses them into
	 * numbers.
	 */
	private String zoomRadius;
	private String secondaryZoomRadius;
	/**
	 * Package-private, unlike the other fields, so code in the same package can read or set it
	 * without the getter.
	 */
	int intervalToSecondaryRadius = 0;
	private String displayInterval;
	private String externalReference;

	/**
	 * Only the map constructor builds this list, and it always leaves one there, possibly empty.
	 * Headers from the no-arg constructor, deserialize or deepCopy hold null here. It is not
	 * serialized and not compared by deepEquals.
	 */
	private ArrayList<GeoFence> geoFences;

	/**
	 * Like geoFences, these are set only by the map constructor and are left out of the stream,
	 * the copy and deepEquals.
	 */
	private String geoFenceType;
	private int multipleLocationsTimeout;

	/**
	 * Never read from the map; set only through their setters. serialize and deepCopy do not carry
	 * them.
	 */
	private String firstTweetUser;
	private String firstTweetMessage;

	/**
	 * Set only through setAnimate, and left out of the stream, the copy and deepEquals.
	 */
	private boolean animate = false;

	//********************************************************************************************//
	//                                  Construction
	//********************************************************************************************//

	public ContentHeader() {

	}

    /**
     * Reads every field from the map through SafeCast, using the key constants above. What a
     * missing or mistyped entry becomes is up to SafeCast. Map entries under other keys are
     * ignored. By contrast, the no-arg constructor leaves every field at its Java default (null, 0
     * or false) for deserialize or deepCopy to fill.
     */
    public ContentHeader(Map<String, ?> headerData) {

		title = SafeCast.toString(headerData.get(TITLE));
		summary = SafeCast.toString(headerData.get(SUMMARY));
		image = SafeCast.toString(headerData.get(IMAGE_SRC));
		cid = SafeCast.toString(headerData.get(CID));
    	contentDataType = SafeCast.toString(headerData.get(CONTENT_DATA_TYPE));
    	contentType = SafeCast.toString(headerData.get(CONTENT_TYPE));

    	date = SafeCast.toDate(headerData.get(DATE));
		expirationDate = SafeCast.toDate(headerData.get(EXPIRATION_DATE));

    	colorCode = SafeCast.toString(headerData.get(COLOR_CODE));
		tableCellColor = SafeCast.toString(headerData.get(TABLE_CELL_COLOR));
		summaryImageSrc = SafeCast.toString(headerData.get(SUMMARY_IMAGE_SRC));
		
		latitude = SafeCast.toDouble(headerData.get(LATITUDE));
		longitude = SafeCast.toDouble(headerData.get(LONGITUDE));

		secondaryLatitude = SafeCast.toDouble(headerData.get(SECONDARY_LATITUDE));
		secondaryLongitude = SafeCast.toDouble(headerData.get(SECONDARY_LONGITUDE));

		// Unlike every other flag, this one passes true as a second argument to SafeCast.toBool.
		hasContent = SafeCast.toBool(headerData.get(HAS_CONTENT), true);
		disableAppRefresh = SafeCast.toBool(headerData.get(DISABLE_REFRESH_ON_APP_ACTIVATION));
		
		forZoom = SafeCast.toBool(headerData.get(IS_FOR_ZOOM));
		forRating = SafeCast.toBool(headerData.get(IS_FOR_RATING));
		forTellFriend = SafeCast.toBool(headerData.get(IS_FOR_TELL_FRIEND));
		forBookmark = SafeCast.toBool(headerData.get(IS_FOR_BOOKMARK));

		imageHeight = SafeCast.toInt(headerData.get(IMAGE_HEIGHT));
		imageWidth = SafeCast.toInt(headerData.get(IMAGE_WIDTH));
		summaryImageHeight = SafeCast.toInt(headerData.get(SUMMARY_IMAGE_HEIGHT));

		forFacebook = SafeCast.toBool(headerData.get(IS_FOR_FACEBOOK));
		forTwitter = SafeCast.toBool(headerData.get(IS_FOR_TWITTER));

		hideNavBar = SafeCast.toBool(headerData.get(HIDE_NAV_BAR));
		disableScrolling = SafeCast.toBool(headerData.get(DISABLE_SCROLLING));

		pushDate = SafeCast.toDate(headerData.get(PUSH_DATE));

		isPopupView = SafeCast.toBool(headerData.get(IS_POPUP_VIEW));
		popupViewAnimation = SafeCast.toString(headerData.get(POPUP_VIEW_ANIMATION));
		popupViewSize = SafeCast.toString(headerData.get(POPUP_VIEW_SIZE));
		popupViewCornerStyle = SafeCast.toString(headerData.get(POPUP_VIEW_CORNER_STYLE));
		popupViewTransparency = SafeCast.toFloat(headerData.get(POPUP_VIEW_TRANSPARENCY));
		popupViewShowCloseButton = SafeCast.toBool(headerData.get(POPUP_VIEW_SHOW_NATIVE_CLOSE_BUTTON));

		zoomRadius = SafeCast.toString(headerData.get(ZOOM_RADIUS));
		secondaryZoomRadius = SafeCast.toString(headerData.get(SECONDARY_ZOOM_RADIUS));
		// The interval is converted to an int, while both radii above stay strings.
		intervalToSecondaryRadius = SafeCast.toInt(headerData.get(SECONDARY_RADIUS_INTERVAL));
		displayInterval = SafeCast.toString(headerData.get(DISPLAY_INTERVAL));
		externalReference = SafeCast.toString(headerData.get(EXTERNAL_REFERENCE));

		// SafeCast.to yields the list of location maps under the generic type this assignment asks
		// for. Each map then becomes one GeoFence, in list order.
		List<Map<String, ?>> multipleLocations = SafeCast.to(headerData.get(MULTIPLE_LOCATIONS));
		// A fresh list replaces the field here, so geoFences is non-null after this constructor
		// even when the key is absent or holds no list.
		geoFences = new ArrayList<>();
		if (multipleLocations != null) {
			// Sizes the backing array once for the known count. For example, three locations are
			// added without the list regrowing.
			geoFences.ensureCapacity(multipleLocations.size());
			for (Map<String, ?> locationData : multipleLocations)
				geoFences.add(new GeoFence(locationData));
		}

		geoFenceType = SafeCast.toString(headerData.get(GEOFENCING_TYPE));
		multipleLocationsTimeout = SafeCast.toInt(headerData.get(MULTIPLE_LOCATIONS_TIMEOUT));

		viewed = false;
    }

	//********************************************************************************************//
	//                                  Getters
	//********************************************************************************************//

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getImage() {
		return image;
	}

	public String getCid() {
		return cid;
	}

	/**
	 * Changing cid changes both hashCode and equals. A header must not be given a new cid while it
	 * sits in a hash-based set or serves as a map key, or lookups will miss it.
	 */
	public void setCid(String cid) {this.cid = cid;}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContentDataType() {
		return contentDataType;
	}

	public String getContentType() {
		return contentType;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getExpirationDate() {
		// A missing date is replaced by one a year from now. So is a date within the first 10 ms
		// after the epoch, such as the new Date(0) that deserialize makes from a stored 0. The
		// replacement is computed on each call and never stored, so two calls can differ by a few
		// milliseconds.
		if (expirationDate == null || expirationDate.getTime() < 10)
			return getOneYearAheadDate();
		return expirationDate;
	}
	
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getSecondaryLatitude() {
		return secondaryLatitude;
	}

	public double getSecondaryLongitude() {
		return secondaryLongitude;
	}

	public String getColorCode() {
		return colorCode;
	}

	public String getTableCellColor() {
		return tableCellColor;
	}

	public boolean isForZoom() {
		return forZoom;
	}
	/**
	 * Headers made by the no-arg constructor, deserialize or deepCopy report false here, since
	 * none of them sets this field.
	 */
	public boolean isHasContent() {
		return hasContent;
	}
	public boolean isDisableAppRefresh() {
		return disableAppRefresh;
	}

	public boolean isForBookmark() {
		return forBookmark;
	}

	public boolean isForRating() {
		return forRating;
	}

	public boolean isForTellFriend() {
		return forTellFriend;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getSummaryImageHeight() {
		return summaryImageHeight;
	}

	public String getSummaryImageSrc() {
		return summaryImageSrc;
	}

	public boolean isViewed() {
		return viewed;
	}

	//********************************************************************************************//
	//                                  Setters
	//********************************************************************************************//

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
	
	public void setContentDataType(String contentDataType) {
		this.contentDataType = contentDataType;
	}

	public boolean isAnimate() {
		return animate;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFirstTweetUser() {
		return firstTweetUser;
	}

	public Date getPushDate() {
		return pushDate;
	}

	public String getZoomRadius() {
		return zoomRadius;
	}

	public String getSecondaryZoomRadius() {
		return secondaryZoomRadius;
	}

	public int getIntervalToSecondaryRadius() {
		return intervalToSecondaryRadius;
	}

	public String getDisplayInterval() {
		return displayInterval;
	}

	public String getExternalReference() {
		return externalReference;
	}

	public void setFirstTweetUser(String firstTweetUser) {
		this.firstTweetUser = firstTweetUser;
	}

	public String getFirstTweetMessage() {
		return firstTweetMessage;
	}

	public void setFirstTweetMessage(String firstTweetMessage) {
		this.firstTweetMessage = firstTweetMessage;
	}

	public boolean isForFacebook() {
		return forFacebook;
	}

	public boolean isForTwitter() {
		return forTwitter;
	}

	public boolean isHideNavBar() {
		return hideNavBar;
	}

	public boolean isDisableScrolling() {
		return disableScrolling;
	}

	public String getGeoFenceType() {
		return geoFenceType;
	}

	public int getMultipleLocationsTimeout() {
		return multipleLocationsTimeout;
	}

	public void setImageSrc(String image){
		this.image = image;
	}

	/**
	 * Returns the header's own list, so a caller's changes to it alter this header. It is null for
	 * any header not built by the map constructor.
	 */
	public ArrayList<GeoFence> getGeoFences() {
		return geoFences;
	}

	public boolean isPopupView() {
		return isPopupView;
	}
	
	public String getPopupViewAnimation() {
		return popupViewAnimation;
	}
	
	public String getPopupViewSize() {
		return popupViewSize;
	}
	
	public String getPopupViewCornerStyle() {
		return popupViewCornerStyle;
	}
	
	public float getPopupViewTransparency() {
		return popupViewTransparency;
	}

	public boolean isPopupViewShowCloseButton() {
		return popupViewShowCloseButton;
	}

	//********************************************************************************************//
	//                                  System
	//********************************************************************************************//

	@Override
	public int hashCode() {
		// Depends on cid alone, which keeps it consistent with equals. A null cid hashes to 31 * 1
		// + 0 = 31, and any other cid to 31 + cid.hashCode().
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cid == null) ? 0 : cid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// ContentHeader, even with the same cid.
		if (getClass() != obj.getClass())
			return false;
		ContentHeader other = (ContentHeader) obj;
		// Two null cids count as equal, so hash-based collections treat all headers without a cid
		// as one entry.
		if (cid == null) {
			if (other.cid != null)
				return false;
		} else if (!cid.equals(other.cid))
			return false;
		return true;
	}

	// returns false when cids are equal but the data changed
	public boolean deepEquals(ContentHeader other) {
		// Returns at the first difference. The fields compared are the ones serialize writes,
		// minus viewed, so geoFences, hasContent and the tweet fields can differ without effect.
		// other must be non-null, because its fields are read directly.
		if (cid == null) {
			if (other.cid != null)
				return false;
		} else if (!cid.equals(other.cid))
			return false;

		if (colorCode == null) {
			if (other.colorCode != null)
				return false;
		} else if (!colorCode.equals(other.colorCode))
			return false;
		if (contentDataType == null) {
			if (other.contentDataType != null)
				return false;
		} else if (!contentDataType.equals(other.contentDataType))
			return false;
		if (contentType == null) {
			if (other.contentType != null)
				return false;
		} else if (!contentType.equals(other.contentType))
			return false;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		if (expirationDate == null) {
			if (other.expirationDate != null)
				return false;
		} else if (!expirationDate.equals(other.expirationDate))
			return false;
		if (forBookmark != other.forBookmark)
			return false;
		if (forFacebook != other.forFacebook)
			return false;
		if (forTwitter != other.forTwitter)
			return false;
		if (isPopupView != other.isPopupView)
			return false;
		if(!popupViewAnimation.equals(other.popupViewAnimation))
			return false;
		if(!popupViewSize.equals(other.popupViewSize))
			return false;
		if(!popupViewCornerStyle.equals(other.popupViewCornerStyle))
			return false;
		if(popupViewTransparency != other.popupViewTransparency)
			return false;
		if(popupViewShowCloseButton != other.popupViewShowCloseButton)
			return false;

		if(hideNavBar != other.hideNavBar)
			return false;

		if(disableScrolling != other.disableScrolling)
			return false;

		if (forRating != other.forRating)
			return false;
		if (forTellFriend != other.forTellFriend)
			return false;
		if (forZoom != other.forZoom)
			return false;
		if (image == null) {
			if (other.image != null)
				return false;
		} else if (!image.equals(other.image))
			return false;
		if (imageHeight != other.imageHeight)
			return false;
		if (imageWidth != other.imageWidth)
			return false;
		// doubleToLongBits differs from ==: NaN matches NaN here, and 0.0 does not match -0.0.
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		if (Double.doubleToLongBits(secondaryLatitude) != Double
				.doubleToLongBits(other.secondaryLatitude))
			return false;
		if (Double.doubleToLongBits(secondaryLongitude) != Double
				.doubleToLongBits(other.secondaryLongitude))
			return false;
		if (summary == null) {
			if (other.summary != null)
				return false;
		} else if (!summary.equals(other.summary))
			return false;
		if (summaryImageHeight != other.summaryImageHeight)
			return false;
		if (summaryImageSrc == null) {
			if (other.summaryImageSrc != null)
				return false;
		} else if (!summaryImageSrc.equals(other.summaryImageSrc))
			return false;
		if (tableCellColor == null) {
			if (other.tableCellColor != null)
				return false;
		} else if (!tableCellColor.equals(other.tableCellColor))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (pushDate == null) {
			if (other.pushDate != null)
				return false;
		} else if (!pushDate.equals(other.pushDate))
			return false;
		if (zoomRadius == null) {
			if (other.zoomRadius != null)
				return false;
		} else if (!zoomRadius.equals(other.zoomRadius))
			return false;
		if (secondaryZoomRadius == null) {
			if (other.secondaryZoomRadius != null)
				return false;
		} else if (!secondaryZoomRadius.equals(other.secondaryZoomRadius))
			return false;
		if (intervalToSecondaryRadius != other.intervalToSecondaryRadius)
			return false;
		if (displayInterval == null) {
			if (other.displayInterval != null)
				return false;
		} else if (!displayInterval.equals(other.displayInterval))
			return false;
		if (externalReference == null) {
			if (other.externalReference != null)
				return false;
		} else if (!externalReference.equals(other.externalReference))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// String concatenation prints null references as text. A header with neither title nor
		// image shows as "null null".
		return getTitle() + " " + getImage();
	}

	//********************************************************************************************//
	//                                  Serialization
	//********************************************************************************************//
	
	public void serialize(ObjectOutputStream oos) throws IOException {
		// Writes the fields in a fixed order that deserialize reads back one for one. A new field
		// must be appended at the very end, and read at the end of deserialize's try block;
		// otherwise every later field is misread. writeUTF rejects null and getTime is called on
		// each date, so every String field and all three dates must be non-null. Any such failure
		// is caught and logged here instead of being thrown to the caller.
		try {
			oos.writeUTF(title);
			oos.writeUTF(summary);
			oos.writeUTF(image);
			oos.writeUTF(cid);
			oos.writeUTF(contentDataType);
			oos.writeUTF(contentType);
			oos.writeUTF(summaryImageSrc);
			oos.writeUTF(tableCellColor);
			oos.writeLong(date.getTime());
			oos.writeDouble(latitude);
			oos.writeDouble(longitude);

			oos.writeDouble(secondaryLatitude);
			oos.writeDouble(secondaryLongitude);

			oos.writeUTF(colorCode);
			oos.writeBoolean(forZoom);
			oos.writeBoolean(forRating);
			oos.writeBoolean(forFacebook);
			oos.writeBoolean(forTwitter);
			oos.writeBoolean(isPopupView);
			oos.writeUTF(popupViewAnimation);
			oos.writeUTF(popupViewSize);
			oos.writeUTF(popupViewCornerStyle);
			oos.writeFloat(popupViewTransparency);
			oos.writeBoolean(popupViewShowCloseButton);

			oos.writeBoolean(hideNavBar);
			oos.writeBoolean(disableScrolling);

			oos.writeBoolean(forTellFriend);
			oos.writeBoolean(forBookmark);
			oos.writeInt(imageHeight);
			oos.writeInt(imageWidth);
			oos.writeInt(summaryImageHeight);
			
			// Writes the raw field, not the one-year fallback that getExpirationDate returns.
			oos.writeLong(expirationDate.getTime());
			// Storing the viewed flag means a reloaded header stays marked as seen.
			oos.writeBoolean(isViewed());
			oos.writeLong(pushDate.getTime());
			// From here to the end, the fields form the tail that deserialize treats as optional.
			oos.writeUTF(zoomRadius);
			oos.writeUTF(secondaryZoomRadius);
			oos.writeInt(intervalToSecondaryRadius);
			oos.writeUTF(displayInterval);
			oos.writeUTF(externalReference);

		} catch (Exception e) {
			Log.e("TAG", "", e);
		}
	}

	/**
	 * Copies exactly the fields serialize writes, viewed included. Strings are immutable, but the
	 * three Date objects are shared with the original rather than cloned, so mutating one changes
	 * both headers. Fields not listed here keep the no-arg defaults: geoFences is null and
	 * hasContent is false.
	 */
	public ContentHeader deepCopy() {
		ContentHeader copy = new ContentHeader();
		copy.title = title;
		copy.summary = summary;
		copy.image = image;
		copy.cid = cid;
		copy.contentDataType = contentDataType;
		copy.contentType = contentType;
		copy.summaryImageSrc = summaryImageSrc;
		copy.tableCellColor = tableCellColor;
		copy.date = date;
		copy.latitude = latitude;
		copy.longitude = longitude;
		copy.secondaryLatitude = secondaryLatitude;
		copy.secondaryLongitude = secondaryLongitude;
		copy.colorCode = colorCode;
		copy.forZoom = forZoom;
		copy.forRating = forRating;
		copy.forFacebook = forFacebook;
		copy.forTwitter = forTwitter;
		copy.isPopupView = isPopupView;
		copy.popupViewAnimation = popupViewAnimation;
		copy.popupViewSize = popupViewSize;
		copy.popupViewCornerStyle = popupViewCornerStyle;
		copy.popupViewTransparency = popupViewTransparency;
		copy.popupViewShowCloseButton = popupViewShowCloseButton;
		copy.hideNavBar = hideNavBar;
		copy.disableScrolling = disableScrolling;
		copy.forTellFriend = forTellFriend;
		copy.forBookmark = forBookmark;
		copy.imageHeight = imageHeight;
		copy.imageWidth = imageWidth;
		copy.summaryImageHeight = summaryImageHeight;
		copy.expirationDate = expirationDate;
		copy.setViewed(isViewed());
		copy.pushDate = pushDate;
		copy.zoomRadius = zoomRadius;
		copy.secondaryZoomRadius = secondaryZoomRadius;
		copy.intervalToSecondaryRadius = intervalToSecondaryRadius;
		copy.displayInterval = displayInterval;
		copy.externalReference = externalReference;
		return copy;
	}
	
	/**
	 * Starts from the no-arg constructor and reads fields strictly in serialize's order. Any read
	 * failing before the try block propagates as an IOException. Every date comes back non-null: a
	 * stored 0 becomes new Date(0), which getExpirationDate then treats as missing. Fields outside
	 * the stream, such as geoFences and hasContent, keep their defaults.
	 */
	public static ContentHeader deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ContentHeader contentHeader = new ContentHeader();
		contentHeader.title = ois.readUTF();
		contentHeader.summary = ois.readUTF();
		contentHeader.image = ois.readUTF();
		contentHeader.cid = ois.readUTF();
		contentHeader.contentDataType = ois.readUTF();
		contentHeader.contentType = ois.readUTF();
		contentHeader.summaryImageSrc = ois.readUTF();
		contentHeader.tableCellColor = ois.readUTF();
		contentHeader.date = new Date(ois.readLong());
		contentHeader.latitude = ois.readDouble();
		contentHeader.longitude = ois.readDouble();

		contentHeader.secondaryLatitude = ois.readDouble();
		contentHeader.secondaryLongitude = ois.readDouble();

		contentHeader.colorCode = ois.readUTF();
		contentHeader.forZoom = ois.readBoolean();
		contentHeader.forRating = ois.readBoolean();
		contentHeader.forFacebook = ois.readBoolean();
		contentHeader.forTwitter = ois.readBoolean();

		contentHeader.isPopupView = ois.readBoolean();
		contentHeader.popupViewAnimation= ois.readUTF();
		contentHeader.popupViewSize= ois.readUTF();
		contentHeader.popupViewCornerStyle= ois.readUTF();
		contentHeader.popupViewTransparency= ois.readFloat();
		contentHeader.popupViewShowCloseButton= ois.readBoolean();

		contentHeader.hideNavBar = ois.readBoolean();
		contentHeader.disableScrolling = ois.readBoolean();
		contentHeader.forTellFriend = ois.readBoolean();
		contentHeader.forBookmark = ois.readBoolean();
		contentHeader.imageHeight = ois.readInt();
		contentHeader.imageWidth = ois.readInt();
		contentHeader.summaryImageHeight = ois.readInt();
		contentHeader.expirationDate = new Date(ois.readLong());
		// Restores the viewed flag that serialize wrote.
		contentHeader.viewed = ois.readBoolean();
		contentHeader.pushDate = new Date(ois.readLong());
		// Any exception in this block is caught, including the end of the stream. Fields read
		// before the failure keep their values and the rest stay null or 0. For example, a stream
		// that ends after secondaryZoomRadius leaves intervalToSecondaryRadius at 0 and the last
		// two strings null.
		try {
			contentHeader.zoomRadius = ois.readUTF();
			// The remaining fields follow in serialize order. An older stream ends before the
			// radius fields, so these keep their defaults then.
			contentHeader.secondaryZoomRadius = ois.readUTF();
			contentHeader.intervalToSecondaryRadius = ois.readInt();
			contentHeader.displayInterval = ois.readUTF();
			contentHeader.externalReference = ois.readUTF();
		} catch (Exception e) {
			Log.d(TAG, "No zoom radius in serialized ContentHeader.");
		}


		return contentHeader;
	}

//********************************************************************************************//
//                                  Helpers
//********************************************************************************************//

	private Date getOneYearAheadDate() {
		// Starts from the current time in the default time zone and adds one year. A date of 29
		// February becomes 28 February of the next year, because Calendar pins the day to the
		// shorter month.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.YEAR, 1);
		return calendar.getTime();
	}
}
