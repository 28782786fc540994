/*
 * Carries the values of one service request or response as a mutable bean. Every piece of data is
 * a private field, read and written through getters and setters that store and return exactly what
 * they are given, with no validation, conversion or copying, so any field never set stays null.
 * Lists and the search-string array are shared with whoever passed in or fetched them, so changing
 * them outside changes this object too. appendParameters is the one method besides the setters
 * that builds state, creating the parameter list on first use. toString prints every field, but
 * routes the session key, the PINs, PAN, track data, IPEK, KEK and client secret through mask.
 */
package com.prirerio.android.sdk.bean;

import com.prirerio.android.sdk.CLPaymentCapability;
import com.prirerio.android.sdk.CLTransferDetail;
import com.prirerio.android.sdk.model.CLAWSS3Token;
import com.prirerio.android.sdk.model.CLBankSetting;
import com.prirerio.android.sdk.model.CLBillList;
import com.prirerio.android.sdk.model.CLDeviceTypeEnum;
import com.prirerio.android.sdk.model.CLHost;
import com.prirerio.android.sdk.payment.CLVerificationMode;
import com.prirerio.android.sdk.paymenthistory.SearchTransaction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * No constructor is declared, so the implicit no-argument constructor leaves every instance field
 * null until a setter or appendParameters fills it.
 */
public class JSONServiceDTO {
	/**
	 * The three constants are declared in the order TAP, EMV, MSR, so ordinal() gives 0, 1 and 2;
	 * reordering them changes those ordinals. Printing a constant, as toString does, gives its
	 * name, such as EMV.
	 */
	public enum SECURITY_TYPE {
		TAP, EMV, MSR
	};

	//PIN Login
	private String userID;
	/**
	 * toString prints this only as the mask, while getUserPIN returns the full value unchanged.
	 */
	private String userPIN;
	/**
	 * Also masked in toString; nothing in this class compares it with userPIN.
	 */
	private String userNewPIN;
	private String activationCode;
	
	//payment method
	private String itemImage;
	/**
	 * Longitude, latitude and altitude are kept as text and never parsed here, so whatever format
	 * a caller sets is exactly what the getters and toString give back.
	 */
	private String longitude;
	private String latitude;
	private String altitude;
	private String mobileNo;
	
	private String email;
	/**
	 * The remember flags are Boolean objects, so null means not set; unboxing a null one into a
	 * boolean throws NullPointerException.
	 */
	private Boolean rememberEmail;
	private Boolean rememberMobileNo;
	
	//Trx ID
	private Long transactionRequestID;
	/**
	 * No range check: setTrxType stores any Integer, including null.
	 */
	private Integer trxType;
	private String signatureImage;
	
	private TransactionType transactionType;
	
	//bank credit
	private String userDevice;
	
	//Signature
	private String MD5Hash; 
	
	//Getting Information
	private String platform;
	private String versionNo;
	private String device;
	private String serviceName;
	private String readerSerialNo;
	private String language;
	private String pkXML;
	private String mobileUpdateURL;
	
	//Support Status
	private String protocol;
	private String requestStatus;
	
	private String requestContainer;
	private String type;
	
	//Tokenized Data
	private String selectedAID;
	/**
	 * The field's spelling is carried into getTrack2Equilavent, setTrack2Equilavent and the
	 * toString label, so a rename has to change all of them together. toString masks its value.
	 */
	private String track2Equilavent;
	private String PANSeqNo;
	/**
	 * toString masks this value, but getPAN returns it in full.
	 */
	private String PAN;

	//TID
	private String tid;
	
	private String authorisationResponseCode;
	private String applicationInterchangeProfile;
	private String aid;
	private String terminalVerificationResults;
	/**
	 * An Integer with no range check, so it holds at most 2147483647 and null means unset; nothing
	 * here scales or formats it.
	 */
	private Integer amountAuthorisedNumeric;
	private String issuerApplicationData;
	private String applicationCryptogram;
	private String cryptogramInformationData;
	private String CVMResults;
	private String applicationTransactionCounter;
	private String unpredictableNumber;
	private String transactionSequenceCounter;
	private String transactionDate;
	private String authCode;
	
	private String issuerAuthData;
	
	private String issuerScripts;
	private String hostResponseCode;

	private String cardHolderName;
	private String applicationLabel;
	private String transactionStatusInfo;
	
	private String applicationVersionTerminal;
	private String applicationUsageControl;
	
	//eSeal Service
	private String APDURQCryptoString;
	private String APDURSCryptoString;
	
	/**
	 * toString prints this through the CLHost object's own toString.
	 */
	private CLHost host;

	//ESeal Service
	private String KSN;
	/**
	 * IPEK and KEK are masked in toString; their getters return the full values.
	 */
	private String IPEK;
	private String KEK;
	
	private String clientTransactionTimeZone;
	
	/**
	 * Masked in toString; getSessionKey returns the full value.
	 */
	private String sessionKey;
	
	private CLVerificationMode verificationMode;
	
	//Corrent creditcard process
	private CLDeviceTypeEnum deviceTypeEnum;
	
	/**
	 * Separate from userPIN and userNewPIN; toString masks each of the three on its own.
	 */
	private String PIN;
	
	private SECURITY_TYPE securityType;

	/**
	 * toString prints this through ArrayList's toString, which calls each element's toString and
	 * gives, for example, [a, b]; a null list prints as null.
	 */
	private ArrayList<JSONApplication> applicationList;
	private JSONServiceError error;
	private CLBankSetting bankSetting;
	private ArrayList<JSONParameter> parameterList;
	/**
	 * No bounds are enforced on paging: zero, negative or null values pass straight through the
	 * setters.
	 */
	private Integer pagingNo;
	private Integer itemsPerPage;
	/**
	 * A Boolean, so null is a possible third state besides true and false.
	 */
	private Boolean hasMore;
	
	// for void transaction
	private Boolean canVoid;
	private Boolean canSettle;
	/**
	 * Held as the caller's array, not a copy: getSearchString returns that same array, so changing
	 * an element after setting it also changes this object. toString prints it with
	 * Arrays.toString, so an array holding a and b prints as [a, b].
	 */
	private String[] searchString;
	private ArrayList<JSONTransaction> transactionList;
	/**
	 * Kept as text; no arithmetic or formatting is applied to it here.
	 */
	private String totalAmount; 
	private Integer totalTransactionCount;

	// add for transactionDetailSearch
	private String transactionID;
	private String receiptNumber;
	private JSONTransaction transactionDetail;
	private String invoiceNumber;
	
	// add for bill Payment search
	private String itemDesc;
	
	// oauth token
	private String oAuthToken;
	private String clientID;
	/**
	 * Masked in toString; getClientSecret returns the full value.
	 */
	private String clientSecret;
	
	// response error
	private String helpMessageContent;
	
	// APK version Tracker
	private String appVersionNo;
	private PlatformTypeEnum platformTypeEnum;
	
	//Change Password for changing password
	private String changePwd;
	private String userAdmin;

	//Connection Reversal Container
	private String reversalMode;
	private String voidReversalTrxID;
	private String salesReversalTrxID;
	
	//Connection Reversal
	private ApplicationApproval approval;
	
	//Terminal Management Service
	private String responseContainer;
	
	/**
	 * A Boolean set by setHideLocation and read by getHideLocation, which sits much further down
	 * the class; null means it was never set.
	 */
	private Boolean hideLocation;

	//Credit Card Process
	private String qrCodeContent; //qrcode
	private String customerMobilePhone; //qrcode
	/**
	 * No method in this class assigns billList, so getBillList returns null unless the field is
	 * filled by some other means.
	 */
	private ArrayList<CLBillList> billList;
	private String merchantTransactionID;
	
	// GetBillPaymentInfo Service
	private CLBillList billDetail;
	
	private String billID;
	
	//isCashTransactionEnabled
	private String cashTransactionEnabled;
	
	//QR payment
	private CLPaymentCapability paymentCapability;

	// aws secret
	private CLAWSS3Token awsS3Token;
	
	//transaction 
	private String installmentCode;
	private String paymentUrl;
	
	//search Transaction
    private SearchTransaction searchTransaction;

	private CLTransferDetail transferDetail;
	
	//Getting Header logo
	private CLReceiptHeaderLogo receiptHeaderLogo;
	
	public CLReceiptHeaderLogo getReceiptHeaderLogo() {
		return receiptHeaderLogo;
	}

	public void setReceiptHeaderLogo(CLReceiptHeaderLogo receiptHeaderLogo) {
		this.receiptHeaderLogo = receiptHeaderLogo;
	}

	public CLTransferDetail getTransferDetail() {
		return transferDetail;
	}

	public void setTransferDetail(CLTransferDetail transferDetail) {
		this.transferDetail = transferDetail;
	}

	public SearchTransaction getSearchTransaction() {
		return searchTransaction;
	}

	public void setSearchTransaction(SearchTransaction searchTransaction) {
		this.searchTransaction = searchTransaction;
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}

	public void setPaymentUrl(String paymentUrl) {
		this.paymentUrl = paymentUrl;
	}

	public String getInstallmentCode() {
		return installmentCode;
	}

	public void setInstallmentCode(String installmentCode) {
		this.installmentCode = installmentCode;
	}

	/**
	 * The getter and setter spell the name Awss3Token while the field is awsS3Token, so under
	 * JavaBeans naming the property is awss3Token.
	 */
	public CLAWSS3Token getAwss3Token() {
		return awsS3Token;
	}

	public void setAwss3Token(CLAWSS3Token awss3Token) {
		this.awsS3Token = awss3Token;
	}
	
	public CLPaymentCapability getPaymentCapability() {
		return paymentCapability;
	}

	public void setPaymentCapability(CLPaymentCapability paymentCapability) {
		this.paymentCapability = paymentCapability;
	}

	public void setClientTransactionTimeZone(String clientTransactionTimeZone) {
		this.clientTransactionTimeZone = clientTransactionTimeZone;
	}

	public String getClientTransactionTimeZone() {
		return clientTransactionTimeZone;
	}

	public void setHideLocation(Boolean hideLocation) {
		this.hideLocation = hideLocation;
	}

	public SECURITY_TYPE getSecurityType() {
		return securityType;
	}

	public void setSecurityType(SECURITY_TYPE securityType) {
		this.securityType = securityType;
	}

	/**
	 * The lowercase o after get matches the field, so under JavaBeans naming the property name
	 * stays oAuthToken.
	 */
	public String getoAuthToken() {
		return oAuthToken;
	}

	public void setoAuthToken(String oAuthToken) {
		this.oAuthToken = oAuthToken;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * Creates the list lazily. With parameterList null, the first call makes a new list holding
	 * one element and a second call grows it to two. A null parameter is added like any other. If
	 * setParameterList stored a caller's list, this adds straight into that list. After
	 * setParameterList(null), the next call starts a fresh list.
	 */
	public void appendParameters(JSONParameter parameter){
		if(parameterList!=null){
			this.parameterList.add(parameter);
		}else {
			this.parameterList = new ArrayList<JSONParameter>();
			this.parameterList.add(parameter);
		}
	}
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public JSONServiceError getError() {
		return error;
	}

	public void setError(JSONServiceError error) {
		this.error = error;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getPkXML() {
		return pkXML;
	}

	public void setPkXML(String pkXML) {
		this.pkXML = pkXML;
	}

	public String getMobileUpdateURL() {
		return mobileUpdateURL;
	}

	public void setMobileUpdateURL(String mobileUpdateURL) {
		this.mobileUpdateURL = mobileUpdateURL;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getReaderSerialNo() {
		return readerSerialNo;
	}

	public void setReaderSerialNo(String readerSerialNo) {
		this.readerSerialNo = readerSerialNo;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserPIN() {
		return userPIN;
	}

	public void setUserPIN(String userPIN) {
		this.userPIN = userPIN;
	}

	public ArrayList<JSONApplication> getApplicationList() {
		return applicationList;
	}

	public void setApplicationList(ArrayList<JSONApplication> applicationList) {
		this.applicationList = applicationList;
	}

	public CLBankSetting getBankSetting() {
		return bankSetting;
	}

	public void setBankSetting(CLBankSetting bankSetting) {
		this.bankSetting = bankSetting;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * Returns the same list that appendParameters fills, so adding to it through this reference
	 * also changes this object.
	 */
	public ArrayList<JSONParameter> getParameterList() {
		return parameterList;
	}

	/**
	 * Stores the reference as given. A later appendParameters adds into this same list, and null
	 * makes the next append start a new one.
	 */
	public void setParameterList(ArrayList<JSONParameter> parameterList) {
		this.parameterList = parameterList;
	}

	public Integer getPagingNo() {
		return pagingNo;
	}

	public void setPagingNo(Integer pagingNo) {
		this.pagingNo = pagingNo;
	}

	public Boolean getCanVoid() {
		return canVoid;
	}

	public void setCanVoid(Boolean canVoid) {
		this.canVoid = canVoid;
	}

	public String[] getSearchString() {
		return searchString;
	}

	public void setSearchString(String[] searchString) {
		this.searchString = searchString;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public ArrayList<JSONTransaction> getTransactionList() {
		return transactionList;
	}

	public void setTransactionList(ArrayList<JSONTransaction> transactionList) {
		this.transactionList = transactionList;
	}

	
	public Boolean getHasMore() {
		return hasMore;
	}

	public void setHasMore(Boolean hasMore) {
		this.hasMore = hasMore;
	}

	public Integer getItemsPerPage() {
		return itemsPerPage;
	}

	public void setItemsPerPage(Integer itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public Integer getTotalTransactionCount() {
		return totalTransactionCount;
	}

	public void setTotalTransactionCount(Integer totalTransactionCount) {
		this.totalTransactionCount = totalTransactionCount;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public JSONTransaction getTransactionDetail() {
		return transactionDetail;
	}

	public void setTransactionDetail(JSONTransaction transactionDetail) {
		this.transactionDetail = transactionDetail;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public String getItemDesc() {
		return itemDesc;
	}

	public void setItemDesc(String itemDesc) {
		this.itemDesc = itemDesc;
	}

	public String getItemImage() {
		return itemImage;
	}

	public void setItemImage(String itemImage) {
		this.itemImage = itemImage;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSignatureImage() {
		return signatureImage;
	}

	public void setSignatureImage(String signatureImage) {
		this.signatureImage = signatureImage;
	}

	/**
	 * The first two letters are uppercase, so under JavaBeans naming the property name stays
	 * MD5Hash.
	 */
	public String getMD5Hash() {
		return MD5Hash;
	}

	/**
	 * The parameter differs from the field only in letter case, so the plain assignment reaches
	 * the field without this; setKSN, setIPEK, setKEK, setCVMResults, setPAN, setPANSeqNo, setPIN
	 * and the APDU setters work the same way.
	 */
	public void setMD5Hash(String mD5Hash) {
		MD5Hash = mD5Hash;
	}

	public Boolean getRememberEmail() {
		return rememberEmail;
	}

	public void setRememberEmail(Boolean rememberEmail) {
		this.rememberEmail = rememberEmail;
	}

	public Boolean getRememberMobileNo() {
		return rememberMobileNo;
	}

	public void setRememberMobileNo(Boolean rememberMobileNo) {
		this.rememberMobileNo = rememberMobileNo;
	}

	public String getReversalMode() {
		return reversalMode;
	}

	public void setReversalMode(String reversalMode) {
		this.reversalMode = reversalMode;
	}

	public String getSalesReversalTrxID() {
		return salesReversalTrxID;
	}

	public void setSalesReversalTrxID(String salesReversalTrxID) {
		this.salesReversalTrxID = salesReversalTrxID;
	}

	public String getVoidReversalTrxID() {
		return voidReversalTrxID;
	}

	public void setVoidReversalTrxID(String voidReversalTrxID) {
		this.voidReversalTrxID = voidReversalTrxID;
	}

	/**
	 * Fields appear in a fixed order that does not follow declaration order. String fields are
	 * wrapped in single quotes, so a null string prints as 'null', while masked, numeric, Boolean
	 * and object fields print null bare. For example, securityType EMV and userPIN 1234 yield
	 * JSONServiceDTO{securityType=EMV, ... userPIN='****', ...}.
	 */
	@Override
	public String toString() {
		// Every field is concatenated directly or through mask, so a null field prints as the text
		// null and never throws. Fields added to the class do not appear here unless they are also added to this
		// chain.
		return "JSONServiceDTO{" +
				"securityType=" + securityType +
				", userDevice='" + userDevice + '\'' +
				", billID='" + billID + '\'' +
				", hideLocation=" + hideLocation +
				", transactionType=" + transactionType +
				", salesReversalTrxID='" + salesReversalTrxID + '\'' +
				", voidReversalTrxID='" + voidReversalTrxID + '\'' +
				", serviceName='" + serviceName + '\'' +
				", error=" + error +
				", language='" + language + '\'' +
				", device='" + device + '\'' +
				", readerSerialNo='" + readerSerialNo + '\'' +
				", sessionKey=" + mask(sessionKey) +
				", MD5Hash='" + MD5Hash + '\'' +
				", pkXML='" + pkXML + '\'' +
				", mobileUpdateURL='" + mobileUpdateURL + '\'' +
				", versionNo='" + versionNo + '\'' +
				", platform='" + platform + '\'' +
				", userID='" + userID + '\'' +
				", userPIN=" + mask(userPIN) +
				", activationCode='" + activationCode + '\'' +
				", applicationList=" + applicationList +
				", parameterList=" + parameterList +
				", bankSetting=" + bankSetting +
				", pagingNo=" + pagingNo +
				", itemsPerPage=" + itemsPerPage +
				", hasMore=" + hasMore +
				", canVoid=" + canVoid +
				", canSettle=" + canSettle +
				", searchString=" + Arrays.toString(searchString) +
				", transactionList=" + transactionList +
				", totalAmount='" + totalAmount + '\'' +
				", totalTransactionCount=" + totalTransactionCount +
				", transactionID='" + transactionID + '\'' +
				", receiptNumber='" + receiptNumber + '\'' +
				", transactionDetail=" + transactionDetail +
				", invoiceNumber='" + invoiceNumber + '\'' +
				", userAdmin='" + userAdmin + '\'' +
				", approval=" + approval +
				", protocol='" + protocol + '\'' +
				", requestStatus='" + requestStatus + '\'' +
				", transactionRequestID=" + transactionRequestID +
				", trxType=" + trxType +
				", type='" + type + '\'' +
				", selectedAID='" + selectedAID + '\'' +
				", tid='" + tid + '\'' +
				", authorisationResponseCode='" + authorisationResponseCode + '\'' +
				", applicationInterchangeProfile='" + applicationInterchangeProfile + '\'' +
				", aid='" + aid + '\'' +
				", terminalVerificationResults='" + terminalVerificationResults + '\'' +
				", PAN=" + mask(PAN) +
				", PANSeqNo='" + PANSeqNo + '\'' +
				", amountAuthorisedNumeric=" + amountAuthorisedNumeric +
				", issuerApplicationData='" + issuerApplicationData + '\'' +
				", applicationCryptogram='" + applicationCryptogram + '\'' +
				", cryptogramInformationData='" + cryptogramInformationData + '\'' +
				", CVMResults='" + CVMResults + '\'' +
				", applicationTransactionCounter='" + applicationTransactionCounter + '\'' +
				", unpredictableNumber='" + unpredictableNumber + '\'' +
				", transactionSequenceCounter='" + transactionSequenceCounter + '\'' +
				", track2Equilavent=" + mask(track2Equilavent) +
				", transactionDate='" + transactionDate + '\'' +
				", cardHolderName='" + cardHolderName + '\'' +
				", applicationLabel='" + applicationLabel + '\'' +
				", transactionStatusInfo='" + transactionStatusInfo + '\'' +
				", verificationMode=" + verificationMode +
				", deviceTypeEnum=" + deviceTypeEnum +
				", requestContainer='" + requestContainer + '\'' +
				", applicationVersionTerminal='" + applicationVersionTerminal + '\'' +
				", applicationUsageControl='" + applicationUsageControl + '\'' +
				", PIN=" + mask(PIN) +
				", userNewPIN=" + mask(userNewPIN) +
				", merchantTransactionID='" + merchantTransactionID + '\'' +
				", qrCodeContent='" + qrCodeContent + '\'' +
				", customerMobilePhone='" + customerMobilePhone + '\'' +
				", billList=" + billList +
				", billDetail=" + billDetail +
				", authCode='" + authCode + '\'' +
				", issuerAuthData='" + issuerAuthData + '\'' +
				", issuerScripts='" + issuerScripts + '\'' +
				", hostResponseCode='" + hostResponseCode + '\'' +
				", host=" + host +
				", itemDesc='" + itemDesc + '\'' +
				", itemImage='" + itemImage + '\'' +
				", signatureImage='" + signatureImage + '\'' +
				", longitude='" + longitude + '\'' +
				", latitude='" + latitude + '\'' +
				", altitude='" + altitude + '\'' +
				", mobileNo='" + mobileNo + '\'' +
				", email='" + email + '\'' +
				", rememberEmail=" + rememberEmail +
				", rememberMobileNo=" + rememberMobileNo +
				", reversalMode='" + reversalMode + '\'' +
				", KSN='" + KSN + '\'' +
				", IPEK=" + mask(IPEK) +
				", KEK=" + mask(KEK) +
				", APDURQCryptoString='" + APDURQCryptoString + '\'' +
				", APDURSCryptoString='" + APDURSCryptoString + '\'' +
				", helpMessageContent='" + helpMessageContent + '\'' +
				", appVersionNo='" + appVersionNo + '\'' +
				", platformTypeEnum=" + platformTypeEnum +
				", changePwd='" + changePwd + '\'' +
				", responseContainer='" + responseContainer + '\'' +
				", cashTransactionEnabled='" + cashTransactionEnabled + '\'' +
				", oAuthToken='" + oAuthToken + '\'' +
				", clientID='" + clientID + '\'' +
				", clientSecret=" + mask(clientSecret) +
				", clientTransactionTimeZone='" + clientTransactionTimeZone + '\'' +
				", paymentCapability=" + paymentCapability +
				", awsS3Token=" + awsS3Token +
				", installmentCode='" + installmentCode + '\'' +
				", paymentUrl='" + paymentUrl + '\'' +
				", searchTransaction=" + searchTransaction +
				", transferDetail=" + transferDetail +
				", receiptHeaderLogo=" + receiptHeaderLogo +
				'}';
	}

	/**
	 * Returns the bare text null for null, and the fixed quoted text '****' for any other value.
	 * Neither the content nor the length of the value reaches the output, so mask of 1234 and mask
	 * of a longer value give the same result.
	 */
	private static String mask(String value) {
		return value == null ? "null" : "'****'";
	}

	/**
	 * Declared final, like the accessors for approval, protocol, selectedAID, trxType,
	 * requestContainer and type below, so a subclass cannot override them. getRequestStatus and
	 * setRequestStatus, which sit among them, are not final.
	 */
	public final Long getTransactionRequestID() {
		return transactionRequestID;
	}

	public final void setTransactionRequestID(Long transactionRequestID) {
		this.transactionRequestID = transactionRequestID;
	}

	public final ApplicationApproval getApproval() {
		return approval;
	}

	public final void setApproval(ApplicationApproval approval) {
		this.approval = approval;
	}

	public final String getProtocol() {
		return protocol;
	}

	public final void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(String requestStatus) {
		this.requestStatus = requestStatus;
	}

	public final String getSelectedAID() {
		return selectedAID;
	}

	public final void setSelectedAID(String selectedAID) {
		this.selectedAID = selectedAID;
	}

	public final Integer getTrxType() {
		return trxType;
	}

	public final void setTrxType(Integer trxType) {
		this.trxType = trxType;
	}

	public final String getRequestContainer() {
		return requestContainer;
	}

	public final void setRequestContainer(String requestContainer) {
		this.requestContainer = requestContainer;
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public Boolean getCanSettle() {
		return canSettle;
	}

	public void setCanSettle(Boolean canSettle) {
		this.canSettle = canSettle;
	}

	public String getKSN() {
		return KSN;
	}

	public void setKSN(String kSN) {
		KSN = kSN;
	}

	public String getIPEK() {
		return IPEK;
	}

	public void setIPEK(String iPEK) {
		IPEK = iPEK;
	}

	public String getKEK() {
		return KEK;
	}

	public void setKEK(String kEK) {
		KEK = kEK;
	}

	public String getAPDURQCryptoString() {
		return APDURQCryptoString;
	}

	public void setAPDURQCryptoString(String aPDURQCryptoString) {
		APDURQCryptoString = aPDURQCryptoString;
	}

	public String getAPDURSCryptoString() {
		return APDURSCryptoString;
	}

	public void setAPDURSCryptoString(String aPDURSCryptoString) {
		APDURSCryptoString = aPDURSCryptoString;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getAuthorisationResponseCode() {
		return authorisationResponseCode;
	}

	public void setAuthorisationResponseCode(String authorisationResponseCode) {
		this.authorisationResponseCode = authorisationResponseCode;
	}

	public String getApplicationInterchangeProfile() {
		return applicationInterchangeProfile;
	}

	public void setApplicationInterchangeProfile(
			String applicationInterchangeProfile) {
		this.applicationInterchangeProfile = applicationInterchangeProfile;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getTerminalVerificationResults() {
		return terminalVerificationResults;
	}

	public void setTerminalVerificationResults(String terminalVerificationResults) {
		this.terminalVerificationResults = terminalVerificationResults;
	}

	public Integer getAmountAuthorisedNumeric() {
		return amountAuthorisedNumeric;
	}

	public void setAmountAuthorisedNumeric(Integer amountAuthorisedNumeric) {
		this.amountAuthorisedNumeric = amountAuthorisedNumeric;
	}

	public String getIssuerApplicationData() {
		return issuerApplicationData;
	}

	public void setIssuerApplicationData(String issuerApplicationData) {
		this.issuerApplicationData = issuerApplicationData;
	}

	public String getApplicationCryptogram() {
		return applicationCryptogram;
	}

	public void setApplicationCryptogram(String applicationCryptogram) {
		this.applicationCryptogram = applicationCryptogram;
	}

	public String getCryptogramInformationData() {
		return cryptogramInformationData;
	}

	public void setCryptogramInformationData(String cryptogramInformationData) {
		this.cryptogramInformationData = cryptogramInformationData;
	}

	public String getCVMResults() {
		return CVMResults;
	}

	public void setCVMResults(String cVMResults) {
		CVMResults = cVMResults;
	}

	public String getApplicationTransactionCounter() {
		return applicationTransactionCounter;
	}

	public void setApplicationTransactionCounter(
			String applicationTransactionCounter) {
		this.applicationTransactionCounter = applicationTransactionCounter;
	}

	public String getUnpredictableNumber() {
		return unpredictableNumber;
	}

	public void setUnpredictableNumber(String unpredictableNumber) {
		this.unpredictableNumber = unpredictableNumber;
	}

	public String getTransactionSequenceCounter() {
		return transactionSequenceCounter;
	}

	public void setTransactionSequenceCounter(String transactionSequenceCounter) {
		this.transactionSequenceCounter = transactionSequenceCounter;
	}

	public String getTrack2Equilavent() {
		return track2Equilavent;
	}

	public void setTrack2Equilavent(String track2Equilavent) {
		this.track2Equilavent = track2Equilavent;
	}

	public CLHost getHost() {
		return host;
	}

	public void setHost(CLHost host) {
		this.host = host;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(String transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public String getTransactionStatusInfo() {
		return transactionStatusInfo;
	}

	public void setTransactionStatusInfo(String transactionStatusInfo) {
		this.transactionStatusInfo = transactionStatusInfo;
	}

	public String getIssuerScripts() {
		return issuerScripts;
	}

	public void setIssuerScripts(String issuerScripts) {
		this.issuerScripts = issuerScripts;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getIssuerAuthData() {
		return issuerAuthData;
	}

	public void setIssuerAuthData(String issuerAuthData) {
		this.issuerAuthData = issuerAuthData;
	}

	public String getPAN() {
		return PAN;
	}

	public void setPAN(String pAN) {
		PAN = pAN;
	}

	public String getPANSeqNo() {
		return PANSeqNo;
	}

	public void setPANSeqNo(String pANSeqNo) {
		PANSeqNo = pANSeqNo;
	}

	public CLVerificationMode getVerificationMode() {
		return verificationMode;
	}

	public void setVerificationMode(CLVerificationMode verificationMode) {
		this.verificationMode = verificationMode;
	}

	public CLDeviceTypeEnum getDeviceTypeEnum() {
		return deviceTypeEnum;
	}

	public void setDeviceTypeEnum(CLDeviceTypeEnum deviceTypeEnum) {
		this.deviceTypeEnum = deviceTypeEnum;
	}

	public String getApplicationVersionTerminal() {
		return applicationVersionTerminal;
	}

	public void setApplicationVersionTerminal(String applicationVersionTerminal) {
		this.applicationVersionTerminal = applicationVersionTerminal;
	}

	public String getApplicationUsageControl() {
		return applicationUsageControl;
	}

	public void setApplicationUsageControl(String applicationUsageControl) {
		this.applicationUsageControl = applicationUsageControl;
	}

	
	
	public String getPIN() {
		return PIN;
	}

	public void setPIN(String pIN) {
		PIN = pIN;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getHelpMessageContent() {
		return helpMessageContent;
	}

	public void setHelpMessageContent(String helpMessageContent) {
		this.helpMessageContent = helpMessageContent;
	}

	public String getHostResponseCode() {
		return hostResponseCode;
	}


	public void setHostResponseCode(String hostResponseCode) {
		this.hostResponseCode = hostResponseCode;
	}

	public String getUserNewPIN() {
		return userNewPIN;
	}

	public void setUserNewPIN(String userNewPIN) {
		this.userNewPIN = userNewPIN;
	}
	
	public void setUserDevice(String userDevice) {
		this.userDevice = userDevice;
	}

	public String getUserDevice() {
		return userDevice;
	}

	public String getAppVersionNo() {
		return appVersionNo;
	}

	public void setAppVersionNo(String appVersionNo) {
		this.appVersionNo = appVersionNo;
	}

	public PlatformTypeEnum getPlatformTypeEnum() {
		return platformTypeEnum;
	}

	public void setPlatformTypeEnum(PlatformTypeEnum platformTypeEnum) {
		this.platformTypeEnum = platformTypeEnum;
	}

	public String getUserAdmin() {
		return userAdmin;
	}

	public void setUserAdmin(String userAdmin) {
		this.userAdmin = userAdmin;
	}

	public void setChangePwd(String changePwd) {
		this.changePwd = changePwd;
	}

	public String getChangePwd() {
		return changePwd;
	}
	
	public String getResponseContainer() {
		return responseContainer;
	}

	public void setResponseContainer(String responseContainer) {
		this.responseContainer = responseContainer;
	}

	public ArrayList<CLBillList> getBillList() {
		return billList;
	}

	/**
	 * No method in this class assigns billDetail, so this returns null unless the field is set by
	 * other means.
	 */
	public CLBillList getBillDetail() {
		return billDetail;
	}

	public void setBillID(String billID) {
		this.billID = billID;
	}

	/**
	 * Returns a String, not a Boolean. No method in this class assigns the field, so the result
	 * stays null unless it is set by other means.
	 */
	public String getCashTransactionEnabled() {
		return cashTransactionEnabled;
	}

	public String getBillID() {
		return billID;
	}

	public void setMerchantTransactionID(String merchantTransactionID) {
		this.merchantTransactionID = merchantTransactionID;
	}

	public String getMerchantTransactionID() {
		return merchantTransactionID;
	}

	public Boolean getHideLocation() {
		return hideLocation;
	}

	public String getQrCodeContent() {
		return qrCodeContent;
	}

	public void setQrCodeContent(String qrCodeContent) {
		this.qrCodeContent = qrCodeContent;
	}

	public String getCustomerMobilePhone() {
		return customerMobilePhone;
	}

	public void setCustomerMobilePhone(String customerMobilePhone) {
		this.customerMobilePhone = customerMobilePhone;
	}

	/**
	 * Static constants are set when the class loads, so their place at the end of the body does
	 * not matter. None of them is read by any method in this class.
	 */
	public final static String SERVICE_CONTRACT_VERSION = "1.5.0"; 
	public final static String TYPE_APDU = "APDU"; 
	public final static String TYPE_APP_SELECTION = "APPSELECTION"; 
	public final static String TYPE_APP_RESULT = "APP_RESULT"; 
	public final static String TYPE_TRANSACTION_REQUEST_ID = "TRANSACTION_REQUEST_ID"; 
	
	//Tokenization
	public final static Integer TRANSACTION_TYPE_GOODS = 0x00;
	/**
	 * This constant and TRANSACTION_TYPE_GOODS are the boxed values 0 and 1, written as hex
	 * literals. Because they are Integer objects, compare them with equals. For example,
	 * TRANSACTION_TYPE_SERVICES.equals(x) returns false, instead of throwing, when x is null.
	 */
	public final static Integer TRANSACTION_TYPE_SERVICES = 0x01;
}
