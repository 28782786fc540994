/*
 * Holds the source and destination bank details of a transfer, plus its routing and transfer type,
 * and lets that record be carried through a Parcel. Outside the package, only the destination code
 * and account (through the public constructor) and the transfer type can be supplied. The source
 * fields, bank names and routing are set through package-private setters. The Parcel constructor
 * and writeToParcel must agree field for field, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.prirerio.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class CLTransferDetail implements Parcelable {

	private String sourceBankCode;
	private String sourceBankName;
	private String sourceBankAccount;
	private String sourceAccHolderName;
	private String destBankCode;
	private String destBankName;
	private String destBankAccount;
	private String destAccHolderName;

	private CLRoutingType routingType;
	private CLMiniAtmTransferPay.CLTransferType transferType;

	/**
	 * Leaves every field null, so code in the package fills it in through the setters.
	 */
	CLTransferDetail() { super(); }

	public CLTransferDetail(@NonNull String destBankCode, @NonNull String destBankAccount) {
		this.destBankCode = destBankCode;
		this.destBankAccount = destBankAccount;
	}

	public String getSourceBankCode() {
		return sourceBankCode;
	}

	void setSourceBankCode(String sourceBankCode) {
		this.sourceBankCode = sourceBankCode;
	}

	public String getSourceBankAccount() {
		return sourceBankAccount;
	}

	void setSourceBankAccount(String sourceBankAccount) {
		this.sourceBankAccount = sourceBankAccount;
	}

	public String getSourceAccHolderName() {
		return sourceAccHolderName;
	}

	void setSourceAccHolderName(String sourceAccHolderName) {
		this.sourceAccHolderName = sourceAccHolderName;
	}

	public String getDestBankCode() {
		return destBankCode;
	}

	void setDestBankCode(String destBankCode) {
		this.destBankCode = destBankCode;
	}

	public String getDestBankAccount() {
		return destBankAccount;
	}

	void setDestBankAccount(String destBankAccount) {
		this.destBankAccount = destBankAccount;
	}

	public String getDestAccHolderName() {
		return destAccHolderName;
	}

	void setDestAccHolderName(String destAccHolderName) {
		this.destAccHolderName = destAccHolderName;
	}

	public String getSourceBankName() {
		return sourceBankName;
	}

	void setSourceBankName(String sourceBankName) {
		this.sourceBankName = sourceBankName;
	}

	public String getDestBankName() {
		return destBankName;
	}

	void setDestBankName(String destBankName) {
		this.destBankName = destBankName;
	}

	/**
	 * Package-private, unlike the other getters, so routing is visible only inside the SDK
	 * package.
	 */
	CLRoutingType getRoutingType() {
		return routingType;
	}

	void setRoutingType(CLRoutingType routingType) {
		this.routingType = routingType;
	}

	public void setTransferType(CLMiniAtmTransferPay.CLTransferType transferType) {
		this.transferType = transferType;
	}

	public CLMiniAtmTransferPay.CLTransferType getTransferType() {
		return transferType;
	}

	@Override
	public String toString() {
		return "CLTransferDetail{" +
				"sourceBankCode='" + sourceBankCode + '\'' +
				", sourceBankName='" + sourceBankName + '\'' +
				", sourceBankAccount='" + sourceBankAccount + '\'' +
				", sourceAccHolderName='" + sourceAccHolderName + '\'' +
				", destBankCode='" + destBankCode + '\'' +
				", destBankName='" + destBankName + '\'' +
				", destBankAccount='" + destBankAccount + '\'' +
				", destAccHolderName='" + destAccHolderName + '\'' +
				", routingType=" + routingType +
				", transferType=" + transferType +
				'}';
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a Parcel carries no field
	 * names, so swapping two reads would silently load one string into the other's field.
	 */
	CLTransferDetail(Parcel in) {
		sourceBankCode = in.readString();
		sourceBankName = in.readString();
		sourceBankAccount = in.readString();
		sourceAccHolderName = in.readString();
		destBankCode = in.readString();
		destBankName = in.readString();
		destBankAccount = in.readString();
		destAccHolderName = in.readString();
		// enums are stored by ordinal, -1 stands for null
		int tmpType = in.readInt();
		// An ordinal of 2 maps back to values()[2]; ordinals follow declaration order, so
		// reordering or inserting enum constants changes what a previously written int decodes to.
		routingType = tmpType == -1 ? null : CLRoutingType.values()[tmpType];
		tmpType = in.readInt();
		transferType = tmpType == -1 ? null : CLMiniAtmTransferPay.CLTransferType.values()[tmpType];
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sourceBankCode);
		dest.writeString(sourceBankName);
		dest.writeString(sourceBankAccount);
		dest.writeString(sourceAccHolderName);
		dest.writeString(destBankCode);
		dest.writeString(destBankName);
		dest.writeString(destBankAccount);
		dest.writeString(destAccHolderName);
		// Enums go in as ints with -1 for null, e.g. a null routingType writes -1 and the reading
		// constructor restores null.
		dest.writeInt(routingType == null ? -1 : routingType.ordinal());
		dest.writeInt(transferType == null ? -1 : transferType.ordinal());
	}

	@Override
	public int describeContents() {
		// None of the written fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	/**
	 * Parcelable requires this public static CREATOR to recreate instances; newArray only
	 * allocates an array of nulls.
	 */
	public static final Creator<CLTransferDetail> CREATOR = new Creator<CLTransferDetail>() {
		@Override
		public CLTransferDetail createFromParcel(Parcel in) {
			return new CLTransferDetail(in);
		}

		@Override
		public CLTransferDetail[] newArray(int size) {
			return new CLTransferDetail[size];
		}
	};
}
