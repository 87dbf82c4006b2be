/*
 * Holds the account-services response as a tree of Gson-mapped objects. The root wraps one
 * Services object, which owns a System, a Subscriptions and a TaxesAndFees object, and
 * Subscriptions in turn owns a Tier. Each field is bound to its JSON key by @SerializedName, and
 * @Expose only matters for a Gson built with excludeFieldsWithoutExposeAnnotation. No method does
 * more than read or write one field, so nothing is validated, converted or defaulted, and keys
 * missing from the JSON leave wrapper and reference fields null. Every nested class is a
 * non-static inner class, so creating one with new needs an enclosing instance, as in outer.new
 * Tier().
 */
package com.dortevik.android.asl.models.webapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the response; its only content is the object under the services key.
 */
public class HomeAccountServicesInfoModel {

    @SerializedName("services")
    @Expose
    private Services services;

    public Services getServices() {
        // Returns null when the services key is absent or null, so callers must check before
        // walking further down the tree.
        return services;
    }

    public void setServices(Services services) {
        this.services = services;
    }

    /**
     * Block nested under the tier key of Subscriptions. Both dates stay as raw JSON values;
     * nothing here parses them.
     */
    public class Tier {

        @SerializedName("begin_date")
        @Expose
        private String beginDate;
        @SerializedName("title")
        @Expose
        private String title;
        /**
         * Typed as Object, so Gson picks the Java type from the JSON value: null stays null, a
         * string becomes String, a number becomes Double, true or false becomes Boolean, and an
         * object or array becomes a map or list. Check the type with instanceof before casting.
         */
        @SerializedName("expiration_date")
        @Expose
        private Object expirationDate;

        /**
         * 
         * @return
         *     The beginDate
         */
        public String getBeginDate() {
            // The raw begin_date string exactly as sent; any date format is the caller's concern.
            return beginDate;
        }

        /**
         * 
         * @param beginDate
         *     The begin_date
         */
        public void setBeginDate(String beginDate) {
            this.beginDate = beginDate;
        }

        /**
         * 
         * @return
         *     The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * 
         * @param title
         *     The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * 
         * @return
         *     The expirationDate
         */
        public Object getExpirationDate() {
            return expirationDate;
        }

        /**
         * 
         * @param expirationDate
         *     The expiration_date
         */
        public void setExpirationDate(Object expirationDate) {
            this.expirationDate = expirationDate;
        }

    }

    /**
     * Block under taxes_and_fees: a title and text pair plus one yes or no value.
     */
    public class TaxesAndFees {

        @SerializedName("text")
        @Expose
        private String text;
        @SerializedName("title")
        @Expose
        private String title;
        /**
         * Boolean wrapper, so it is null when value is missing; writing if (getValue()) then
         * throws NullPointerException during unboxing.
         */
        @SerializedName("value")
        @Expose
        private Boolean value;

        /**
         *
         * @return
         * The value
         */
        public Boolean getValue() {
            return value;
        }

        /**
         *
         * @param value
         * The value
         */
        public void setValue(Boolean value) {
            this.value = value;
        }

        /**
         * 
         * @return
         *     The text
         */
        public String getText() {
            return text;
        }

        /**
         * 
         * @param text
         *     The text
         */
        public void setText(String text) {
            this.text = text;
        }

        /**
         * 
         * @return
         *     The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * 
         * @param title
         *     The title
         */
        public void setTitle(String title) {
            this.title = title;
        }

    }

    /**
     * Inside the enclosing class this simple name hides java.lang.System, so code here that needs
     * the JDK class, for example for currentTimeMillis(), must write java.lang.System in full.
     */
    public class System {

        /**
         * Kept as a plain string; no format or separator is checked.
         */
        @SerializedName("mac_address")
        @Expose
        private String macAddress;
        @SerializedName("handset_pin")
        @Expose
        private String handsetPin;
        @SerializedName("name")
        @Expose
        private String name;
        /**
         * The three flags below are Boolean wrappers and are null when their keys are absent, so
         * test with Boolean.TRUE.equals(...) rather than unboxing.
         */
        @SerializedName("hub_upgraded_to_telo")
        @Expose
        private Boolean hubUpgradedToTelo;
        @SerializedName("show_warranty_extension")
        @Expose
        private Boolean showWarrantyExtension;
        @SerializedName("telo_system")
        @Expose
        private Boolean teloSystem;
        /**
         * Raw string, unlike Services.warrantyExpirationDate, which is untyped; the two come from
         * different keys and are never reconciled here.
         */
        @SerializedName("warranty_end")
        @Expose
        private String warrantyEnd;
        /**
         * Raw start_date string; nothing converts or compares it.
         */
        @SerializedName("start_date")
        @Expose
        private String startDate;

        /**
         * 
         * @return
         *     The macAddress
         */
        public String getMacAddress() {
            return macAddress;
        }

        /**
         * 
         * @param macAddress
         *     The mac_address
         */
        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        /**
         * 
         * @return
         *     The handsetPin
         */
        public String getHandsetPin() {
            return handsetPin;
        }

        /**
         * 
         * @param handsetPin
         *     The handset_pin
         */
        public void setHandsetPin(String handsetPin) {
            this.handsetPin = handsetPin;
        }

        /**
         * 
         * @return
         *     The name
         */
        public String getName() {
            return name;
        }

        /**
         * 
         * @param name
         *     The name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * 
         * @return
         *     The hubUpgradedToTelo
         */
        public Boolean getHubUpgradedToTelo() {
            return hubUpgradedToTelo;
        }

        /**
         * 
         * @param hubUpgradedToTelo
         *     The hub_upgraded_to_telo
         */
        public void setHubUpgradedToTelo(Boolean hubUpgradedToTelo) {
            this.hubUpgradedToTelo = hubUpgradedToTelo;
        }

        /**
         * 
         * @return
         *     The showWarrantyExtension
         */
        public Boolean getShowWarrantyExtension() {
            return showWarrantyExtension;
        }

        /**
         * 
         * @param showWarrantyExtension
         *     The show_warranty_extension
         */
        public void setShowWarrantyExtension(Boolean showWarrantyExtension) {
            this.showWarrantyExtension = showWarrantyExtension;
        }

        /**
         * 
         * @return
         *     The teloSystem
         */
        public Boolean getTeloSystem() {
            return teloSystem;
        }

        /**
         * 
         * @param teloSystem
         *     The telo_system
         */
        public void setTeloSystem(Boolean teloSystem) {
            this.teloSystem = teloSystem;
        }

        /**
         * 
         * @return
         *     The warrantyEnd
         */
        public String getWarrantyEnd() {
            return warrantyEnd;
        }

        /**
         * 
         * @param warrantyEnd
         *     The warranty_end
         */
        public void setWarrantyEnd(String warrantyEnd) {
            this.warrantyEnd = warrantyEnd;
        }

        /**
         *
         * @return
         * The start date
         */
        public String getStartDate() {
            return startDate;
        }

        /**
         *
         * @param startDate
         * the start_date
         */
        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

    }

    /**
     * Block under subscriptions that mixes show_* display flags, two descriptive strings and the
     * nested Tier.
     */
    public class Subscriptions {

        /**
         * Object for the same reason as Tier.expirationDate: its Java type follows the JSON value,
         * so a JSON 1 arrives as the Double 1.0.
         */
        @SerializedName("premier_opt_out")
        @Expose
        private Object premierOptOut;
        @SerializedName("show_change_subscription_info")
        @Expose
        private Boolean showChangeSubscriptionInfo;
        @SerializedName("show_groupon_info")
        @Expose
        private Boolean showGrouponInfo;
        @SerializedName("show_upgrade_to_premier")
        @Expose
        private Boolean showUpgradeToPremier;
        /**
         * Null when the tier key is missing; check before reading its dates or title.
         */
        @SerializedName("tier")
        @Expose
        private Tier tier;
        @SerializedName("business_title")
        @Expose
        private String businessTitle;
        @SerializedName("subscription_level")
        @Expose
        private String subscriptionLevel;
        @SerializedName("show_trial_info")
        @Expose
        private Boolean showTrialInfo;

        /**
         * 
         * @return
         *     The showChangeSubscriptionInfo
         */
        public Boolean getShowChangeSubscriptionInfo() {
            // Null when the key is missing, like every Boolean getter in this class.
            return showChangeSubscriptionInfo;
        }

        /**
         *
         * @param showChangeSubscriptionInfo
         * The show_change_subscription_info
         */
        public void setShowChangeSubscriptionInfo(Boolean showChangeSubscriptionInfo) {
            this.showChangeSubscriptionInfo = showChangeSubscriptionInfo;
        }

        /**
         * 
         * @return
         *     The premierOptOut
         */
        public Object getPremierOptOut() {
            return premierOptOut;
        }

        /**
         * 
         * @param premierOptOut
         *     The premier_opt_out
         */
        public void setPremierOptOut(Object premierOptOut) {
            this.premierOptOut = premierOptOut;
        }

        /**
         * 
         * @return
         *     The showGrouponInfo
         */
        public Boolean getShowGrouponInfo() {
            return showGrouponInfo;
        }

        /**
         * 
         * @param showGrouponInfo
         *     The show_groupon_info
         */
        public void setShowGrouponInfo(Boolean showGrouponInfo) {
            this.showGrouponInfo = showGrouponInfo;
        }

        /**
         * 
         * @return
         *     The showUpgradeToPremier
         */
        public Boolean getShowUpgradeToPremier() {
            return showUpgradeToPremier;
        }

        /**
         * 
         * @param showUpgradeToPremier
         *     The show_upgrade_to_premier
         */
        public void setShowUpgradeToPremier(Boolean showUpgradeToPremier) {
            this.showUpgradeToPremier = showUpgradeToPremier;
        }

        /**
         * 
         * @return
         *     The tier
         */
        public Tier getTier() {
            return tier;
        }

        /**
         * 
         * @param tier
         *     The tier
         */
        public void setTier(Tier tier) {
            this.tier = tier;
        }

        /**
         * 
         * @return
         *     The businessTitle
         */
        public String getBusinessTitle() {
            return businessTitle;
        }

        /**
         * 
         * @param businessTitle
         *     The business_title
         */
        public void setBusinessTitle(String businessTitle) {
            this.businessTitle = businessTitle;
        }

        /**
         * 
         * @return
         *     The subscriptionLevel
         */
        public String getSubscriptionLevel() {
            return subscriptionLevel;
        }

        /**
         * 
         * @param subscriptionLevel
         *     The subscription_level
         */
        public void setSubscriptionLevel(String subscriptionLevel) {
            this.subscriptionLevel = subscriptionLevel;
        }

        /**
         * 
         * @return
         *     The showTrialInfo
         */
        public Boolean getShowTrialInfo() {
            return showTrialInfo;
        }

        /**
         * 
         * @param showTrialInfo
         *     The show_trial_info
         */
        public void setShowTrialInfo(Boolean showTrialInfo) {
            this.showTrialInfo = showTrialInfo;
        }

    }


    /**
     * Central block under services. Gson binds each field by its annotation and name, so the split
     * of field declarations around the intlBundle accessors has no effect on which key a field
     * reads.
     */
    public class Services {

        @SerializedName("intl_bundle")
        @Expose
        private Object intlBundle;
        @SerializedName("system")
        @Expose
        private System system;
        /**
         * Both tier and level arrive as plain strings; no set of allowed values is enforced here.
         */
        @SerializedName("base_service_tier")
        @Expose
        private String baseServiceTier;
        @SerializedName("subscriptions")
        @Expose
        private Subscriptions subscriptions;
        @SerializedName("taxes_and_fees")
        @Expose
        private TaxesAndFees taxesAndFees;
        @SerializedName("service_level")
        @Expose
        private String serviceLevel;
        @SerializedName("feature_subscriptions")
        @Expose
        private List<Object> featureSubscriptions = new ArrayList<Object>();

        /**
         *
         * @return
         * The intlBundle
         */
        public Object getIntlBundle() {
            return intlBundle;
        }

        /**
         *
         * @param intlBundle
         * The intl_bundle
         */
        public void setIntlBundle(Object intlBundle) {
            this.intlBundle = intlBundle;
        }
        @SerializedName("service_911_fee")
        @Expose
        private Boolean service911Fee;
        @SerializedName("warranty_expiration_date")
        @Expose
        private Object warrantyExpirationDate;

        /**
         * 
         * @return
         *     The warrantyExpirationDate
         */
        public Object getWarrantyExpirationDate() {
            return warrantyExpirationDate;
        }

        /**
         * 
         * @param warrantyExpirationDate
         *     The warranty_expiration_date
         */
        public void setWarrantyExpirationDate(Object warrantyExpirationDate) {
            this.warrantyExpirationDate = warrantyExpirationDate;
        }

        /**
         * 
         * @return
         *     The system
         */
        public System getSystem() {
            // Returns the stored object, so edits through it change this Services directly.
            return system;
        }

        /**
         * 
         * @param system
         *     The system
         */
        public void setSystem(System system) {
            this.system = system;
        }

        /**
         * 
         * @return
         *     The baseServiceTier
         */
        public String getBaseServiceTier() {
            return baseServiceTier;
        }

        /**
         * 
         * @param baseServiceTier
         *     The base_service_tier
         */
        public void setBaseServiceTier(String baseServiceTier) {
            this.baseServiceTier = baseServiceTier;
        }

        /**
         * 
         * @return
         *     The subscriptions
         */
        public Subscriptions getSubscriptions() {
            return subscriptions;
        }

        /**
         * 
         * @param subscriptions
         *     The subscriptions
         */
        public void setSubscriptions(Subscriptions subscriptions) {
            this.subscriptions = subscriptions;
        }

        /**
         * 
         * @return
         *     The taxesAndFees
         */
        public TaxesAndFees getTaxesAndFees() {
            return taxesAndFees;
        }

        /**
         * 
         * @param taxesAndFees
         *     The taxes_and_fees
         */
        public void setTaxesAndFees(TaxesAndFees taxesAndFees) {
            this.taxesAndFees = taxesAndFees;
        }

        /**
         * 
         * @return
         *     The service911Fee
         */
        public Boolean getService911Fee() {
            return service911Fee;
        }

        /**
         * 
         * @param service911Fee
         *     The service_911_fee
         */
        public void setService911Fee(Boolean service911Fee) {
            this.service911Fee = service911Fee;
        }

        /**
         * 
         * @return
         *     The serviceLevel
         */
        public String getServiceLevel() {
            return serviceLevel;
        }

        /**
         * 
         * @param serviceLevel
         *     The service_level
         */
        public void setServiceLevel(String serviceLevel) {
            this.serviceLevel = serviceLevel;
        }

        /**
         * 
         * @return
         *     The featureSubscriptions
         */
        public List<Object> getFeatureSubscriptions() {
            // Returns the stored list itself, not a copy; adding to or clearing it changes this
            // model.
            return featureSubscriptions;
        }

        /**
         * 
         * @param featureSubscriptions
         *     The feature_subscriptions
         */
        public void setFeatureSubscriptions(List<Object> featureSubscriptions) {
            // Stores the given reference unchanged, null included, so later
            // getFeatureSubscriptions() calls may return null.
            this.featureSubscriptions = featureSubscriptions;
        }

    }
}
