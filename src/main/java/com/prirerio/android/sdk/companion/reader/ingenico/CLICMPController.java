/*
 * Drives a card reader through the PCL service: it starts and binds the service, listens for its
 * state broadcasts, reads the reader's serial number and reports connection changes to an
 * ICLReaderConnection listener. For a non-cash payment it opens a bridge server and sends a
 * card-request command through TransactionEx that carries the padded amount and a title. It hands
 * the card data to the ICLPaymentFlow, then writes an issuer script back, shows the result on the
 * reader display and asks for the card to be removed. The payment callbacks record their outcome
 * in shared fields (flowEnum, serviceResponse, isDipCard, isTransactionExSucceed, isBridgeClosed),
 * and onBridgeServerClosed reads them to decide what to show and report. registerReceiver must
 * come before startConnection, and startNonCashTransaction must set the payment before any command
 * is built.
 */
package com.prirerio.android.sdk.companion.reader.ingenico;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.prirerio.android.sdk.CLPayment;
import com.prirerio.android.sdk.R;
import com.prirerio.android.sdk.bean.JSONServiceDTO;
import com.prirerio.android.sdk.bean.JSONServiceError;
import com.prirerio.android.sdk.companion.reader.CLReaderCompanion;
import com.prirerio.android.sdk.companion.reader.ICLReaderConnection;
import com.prirerio.android.sdk.companion.reader.ICLReaderController;
import com.prirerio.android.sdk.model.CLTransactionNameEnum;
import com.prirerio.android.sdk.payment.CLVerificationMode;
import com.prirerio.android.sdk.payment.noncash.ICLPaymentFlow;
import com.prirerio.android.sdk.util.CLLoggingHelper;
import com.prirerio.android.sdk.util.CLStringUtil;
import com.prirerio.android.sdk.util.encryption.CLHexUtil;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;
import com.alnolix.pclutilities.PclUtilities;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Controller for Ingenico device
 * 
 */
public class CLICMPController implements ICLReaderController,
		CLCommonActivityInterface, ICLBridgerServerCallback,
		ICLTransactionExResult {

	/** reader companion */
	private CLReaderCompanion readerCompanion;
	/** reader connection */
	private ICLReaderConnection readerConnection;
	/** payment model */
	private CLPayment payment;
	/**
	 * Base application used for CMD argument of TransactionEx
	 */
	private static String DD24 = "DD2438353662343064652D653738332D346536362D623330612D636239386661363566333061";
	/** Remove card command */
	private static final String REMOVE_CARD_REQUEST = "FC29DC0149" + DD24;
	/** CMD: PIN verification mode */
	private static String PIN_REQUEST = "FC4CDC0146DD2430666130363734612D643532652D346462372D623138662D373134363535383861613166DF92040102DF920606";
	/** CMD: Signature verification mode */
	private static String SIGNATURE_REQUEST = "FC4CDC0146DD2430666130363734612D643532652D346462372D623138662D373134363535383861613166DF92040101DF920606";
	/** CMD: No verification mode/Standard Verification */
	private static String STANDARD_REQUEST = "FC4CDC0146DD2430666130363734612D643532652D346462372D623138662D373134363535383861613166DF92040100DF920606";
	/** Title: Sale */
	private static String SALE_TITLE = "DF92071020202020202053414C45202020202020";
	/** Title: Card verification */
	private static String CARD_VER_TITLE = "DF92071020202020434152442056455220202020";
	/** Title: Completion */
	private static String COMPLETION_TITLE = "DF920710202020434F4D504C4554494F4E202020";
	/** Title: Bill */
	private static String BILL_TITLE = "DF92071020202020205441474948414E20202020";

	/** Header: FC */
	private static String FC = "FC";
	/** Header: DC 01 4C */
	private static String DC014C = "DC014C";
	/** Line position 1 */
	private static String FIRST_LINE = "DF920910";
	/** Line position 2 */
	private static String SECOND_LINE = "DF920A10";
	/** Line position 3 */
	private static String THIRD_LINE = "DF920B10";
	/** Line position 4 */
	private static String FOURTH_LINE = "DF920C10";
	
	/** 0101 - Beep is enabled */
    private static String BEEP_ON = "DF920D0101";
    /** 0100 - Beep is disabled */
    private static String BEEP_OFF = "DF920D0100";
    
	/** Display line text: TRANSAKSI */
	private static String TRANSAKSI = "202020205452414E53414B5349202020";
	/** Display line text: BERHASIL */
	private static String BERHASIL = "20202020424552484153494C20202020";
	/** Display line text: GAGAL */
	private static String GAGAL = "202020202020474147414C2020202020";
	/** Display line text: TIMEOUT */
	private static String TIMEOUT = "202020202054494D454F555420202020";
	/** Display line text: CANCELLED */
	private static String CANCELLED = "2020202043414E43454C4C4544202020";
	/** Display line text: KARTU */
	private static String KARTU = "2020202020204B415254552020202020";
	/** Display line text: EXPIRED */
	private static String EXPIRED = "20202020204558504952454420202020";
	/** Display line text: ERROR */
	private static String ERROR = "2020202020204552524F522020202020";
	/** Display line text: INVALID */
	private static String INVALID = "2020202020494E56414C494420202020";
	/** Display line text: CARD */
	private static String CARD = "20202020202043415244202020202020";
	/** Display line text: APP CODE: */
	private static String APP_CODE = "2020202041505020434F44453A202020";
	/** Display line text: ERR CODE: */
	private static String ERR_CODE = "2020202045525220434F44453A202020";
	/** Display line text: IPEK (For IPEK NULL) */
	private static String IPEK = "2020202020204950454B202020202020";
	/** Display line text: NULL (For IPEK NULL Case) */
	private static String NULL = "2020202020204E554C4C202020202020";

	/** reader result code for success */
	private static String SUCCESS_TAG = "00000000";
	/** ERROR TAG RESPONSE */
	private static String ERR_TAG = "ce04";
	/** DC tag request code */
	protected static int CARD_REQUEST_CODE = 0x2E;
	/** remove card request code */
	protected static int REMOVE_CARD_REQUEST_CODE = 0x32;
	/** display transaction result request code */
	protected static int DISPLAY_TRANSACTION_RESULT_CODE = 0x33;
	/** context */
	private Context context;
	/** generic handler */
	private Handler mHandler;
	/** whether the PCL service has been started */
	private boolean mServiceStarted;
	/** broadcast receiver to get main service's state */
	private StateReceiver m_StateReceiver = null;
	/** PCL utilities object */
	private final PclUtilities mPclUtil;
	/** interval to each check reader on (1000 = 1 second) */
	private int checkReadeOnInterval = 5000;
	/** reader's response timeout */
	private int responseInterval = 150000;
	/** serial number */
	int SN;
	/** service connection to the PCL service */
	private PclServiceConnection mServiceConnection;
	/** PCL service */
	private PclService mPclService = null;
	/** does the client already bound or not */
	private boolean mBound = false;
	/** interval for TransactionEx */
	private int transactionExInterval = 30000;
	/** ICMP bridge server result model */
	private JSONServiceDTO serviceResponse;
	/** full serial number task */
	private FullSerialNumberTask fullSerialNumberTask = null;
	/** bridge server */
	private CLBridgeServer bridgeServer = new CLBridgeServer();
	/** whether the serial number is currently being read */
	private boolean isGettingSerialNumber;
	/** is the reader set to manual close */
	private boolean isManualClose;
	/** ICMP transaction flow */
	private enum ICMP_FLOW_ENUM {
		/**
		 * States are written by the payment callbacks and by proceedFailedResponse;
		 * onBridgeServerClosed reads the current value to pick the display command and the
		 * listener call.
		 */
		CARD_REQUEST, INIT_PAYMENT_SUCCESS, INIT_PAYMENT_ERROR, INIT_PAYMENT_TIMEOUT, START_PAYMENT_SUCCESS, START_PAYMENT_ERROR, START_PAYMENT_TIMEOUT, CONFIRM_PAYMENT_REQUEST, WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT,
		/** for generic error */
		CONFIRM_PAYMENT_ERROR, 
		READER_ERROR,
		/** Error on Reader */
		READER_TIME_OUT, CARD_REMOVED, PAYMENT_CANCELLED, PROCESSING_ERROR, INVALID_CARD, CARD_EXPIRED, PAYMENT_DECLINED,
		/** IPEK null response from the reader */
		IPEK_NULL
	}
	/** logic flow state name */
	private ICMP_FLOW_ENUM flowEnum;
	/** transaction flow callback */
	private ICLPaymentFlow transactionFlow;
	/** is DIP card or not */
	private boolean isDipCard;
	/** start time of session */
	private long startSession;
	/** is bridge server maintainer already called to close connection */
	private boolean isBridgeClosed;
	/** ICMP start payment error indicator */
	private boolean isStartPaymentError;
	/** whether the transaction result is a success */
	private boolean isTransactionExSucceed;

	/** thread for transaction ex response timeout */
	Runnable transactionExChecker = new Runnable() {

		@Override
		public void run() {
			stopTransactionExTask();
			if (isTransactionExSucceed) {
				  if (payment.getVerificationMode() == CLVerificationMode.PIN) {
					  displayTransactionStatus(serviceResponse);
				  } else {
					  transactionFlow.onTcAdvice();
				  }
				    
			} else {
				displayTransactionStatus(serviceResponse);
			}
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public CLICMPController(Context context) {
		this.context = context;
		// The same pairing file name is passed to the service intents in initService and
		// startPclService, so the three places must stay in step.
		mPclUtil = new PclUtilities(context, context.getPackageName(),
				"pairing_addr.txt");
		// A Handler made with no Looper argument binds to the constructing thread's Looper, so the
		// controller must be created on a thread that has one.
		mHandler = new Handler();
	}

	/**
	 * Only this constructor sets transactionFlow; the payment callbacks and error paths
	 * dereference it, so the one-argument form suits connection handling only.
	 */
	public CLICMPController(Context context, ICLPaymentFlow transactionFlow) {
		this(context);
		this.transactionFlow = transactionFlow;
	}

	@Override
	public void startConnection(CLReaderCompanion readerCompanion) {

		this.readerCompanion = readerCompanion;
		// readerConnection is dereferenced here, so registerReceiver must already have run.
		if (readerCompanion.isConnected()) {
			readerConnection.onReaderConnected(readerCompanion);
		}
		// The companion is activated by its Bluetooth address before the service starts, so the
		// service finds the right reader.
		mPclUtil.ActivateCompanion(readerCompanion.getBtAddress());
		// Both calls are guarded by flags (mServiceStarted, mBound), so calling startConnection
		// again does not start or bind a second time.
		startPclService();
		initService();

	}

	@Override
	public void closeReaderConnection() {
		// The flag is passed to onReaderDisconnected so the listener can tell a requested close
		// from a dropped link.
		isManualClose = true;
		stopPclService(context);
	}

	@Override
	public void cancelTransaction(JSONServiceDTO dto) {
		// Forcing isDipCard makes closeBridgeConnection take the issuer-script branch. The fixed
		// failure frame is written first, then a second script is built from the stored
		// serviceResponse.
		isDipCard = true;
		cancelTransaction();
		closeBridgeConnection();
	}

	@Override
	public void proceedTransactionError(JSONServiceDTO serviceResponse) {
		// Storing the response lets closeBridgeConnection build its issuer script from this
		// error's host code and response container.
		isStartPaymentError = true;
		this.serviceResponse = serviceResponse;
		closeBridgeConnection();
	}

	private void cancelTransaction() {
		// The fixed failure frame ("FD04DF920100") carries no host data; the flag marks the
		// outcome as failed for the display step.
		isTransactionExSucceed = false;
		bridgeServer
				.writeIssuerScriptThread(constructFailedIssuerScript());
	}

	@Override
	public void exitApplication(Context context) {
		// cancel(true) marks the task cancelled, so AsyncTask calls onCancelled instead of
		// onPostExecute and the listener gets no serial-number result.
		if (fullSerialNumberTask != null) {
			fullSerialNumberTask.cancel(true);
		}
		stopPclService(context);
	}

	@Override
	public void getSerialNumber() {
		// This flag stops onStateChanged from starting a second task while one runs; onPostExecute
		// clears it.
		isGettingSerialNumber = true;
		fullSerialNumberTask = new FullSerialNumberTask();
		fullSerialNumberTask.execute();
	}

	/** Get full serial number Task */
	private class FullSerialNumberTask extends AsyncTask<Void, Void, Boolean> {
		/** serial number */
		byte[] fullSN;

		@Override
		protected Boolean doInBackground(Void... params) {
			CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
					"isCancelled: " + !isCancelled());
			// Without a bound service it returns false, which onPostExecute reports through
			// onGetSerialNumberFailed.
			if (isCancelled() || mPclService == null) {
				return false;
			}
			// The service fills a 20-byte buffer; only its first four bytes are read as an int.
			fullSN = new byte[20];
			boolean result = mPclService.getFullSerialNumber(fullSN);
			ByteBuffer b = ByteBuffer.wrap(fullSN);
			// Little-endian order: bytes 01 00 00 00 give SN = 1, not 16777216.
			b.order(ByteOrder.LITTLE_ENDIAN);
			SN = b.getInt();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			isGettingSerialNumber = false;
			if (result) {
				// The range 5 (inclusive) to 6 (exclusive) touches index 5 only.
				Arrays.fill(fullSN, 5, 6, (byte) 0x50); // 0x50 = P
				// The bytes are decoded with the platform default charset; trim() strips leading
				// and trailing characters up to space, which includes any zero bytes left
				// unfilled.
				String stringsn = new String(fullSN).trim();
				CLLoggingHelper.verbose(
						CLICMPController.class.getSimpleName(), String.format(
								"SN: %s", stringsn));
				// The companion is marked connected with its serial before the listener is
				// notified, so the listener sees the updated state.
				readerCompanion.setSerialNumber(stringsn);
				readerCompanion.setConnected(true);
				readerCompanion.setMessage(context
						.getString(R.string.reader_connected));
				readerConnection.onReaderConnected(readerCompanion);
				readerConnection.onGetSerialNumberSucceeded(stringsn);
			} else {
				readerConnection
						.onGetSerialNumberFailed(context.getResources()
								.getString(R.string.check_your_reader));
			}
		}
	}

	@Override
	public void registerReceiver(ICLReaderConnection readerConnection) {
		// Every connection callback uses this listener; initStateReceiver registers the broadcast
		// receiver only once.
		this.readerConnection = readerConnection;
		initStateReceiver();
	}

	@Override
	public void unRegisterReceiver(String name) {
		// The name argument is not used; the receiver is unregistered first, then the service is
		// unbound if bound.
		releaseStateReceiver();
		releaseService(context);
	}

	@Override
	public void startNonCashTransaction(CLPayment payment) {
		// Per-transaction state is reset here so results from an earlier payment do not leak into
		// closeBridgeConnection or onBridgeServerClosed.
		flowEnum = ICMP_FLOW_ENUM.CARD_REQUEST;
		isBridgeClosed = false;
		isDipCard = false;
		serviceResponse = null;
		try {
			// The clone keeps later changes to the caller's object out of this transaction. If
			// cloning fails, this.payment keeps its earlier value, which is null on the first run.
			this.payment = (CLPayment) payment.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// startSession is used only for the waiting-duration log in proceedFailedResponse.
		startSession = System.currentTimeMillis();

		// The bridge opens only when the companion reports connected and has a serial number;
		// otherwise nothing further happens for this payment.
		openBridgeConnection();
	}

	@Override
	public void onInitPaymentSuccess(JSONServiceDTO serviceResponse) {
		// Only the state is recorded; serviceResponse keeps its earlier value.
		flowEnum = ICMP_FLOW_ENUM.INIT_PAYMENT_SUCCESS;
	}

	@Override
	public void onInitPaymentError(JSONServiceDTO serviceResponse) {
		// After the bridge is destroyed, onBridgeServerClosed in this state shows a failure built
		// from the stored response, or sends an empty command if it has no error.
		flowEnum = ICMP_FLOW_ENUM.INIT_PAYMENT_ERROR;
		this.serviceResponse = serviceResponse;
		bridgeServer.onDestroy();
	}

	@Override
	public void onInitPaymentTimeout(JSONServiceDTO serviceResponse) {
		flowEnum = ICMP_FLOW_ENUM.INIT_PAYMENT_TIMEOUT;
		this.serviceResponse = serviceResponse;
		bridgeServer.onDestroy();
	}

	@Override
	public void onStartPaymentSuccess(JSONServiceDTO serviceResponse) {
		// closeBridgeConnection writes a success issuer script for a dip card when the response
		// has transaction details, and otherwise destroys the bridge.
		flowEnum = ICMP_FLOW_ENUM.START_PAYMENT_SUCCESS;
		this.serviceResponse = serviceResponse;
		closeBridgeConnection();
	}

	@Override
	public void onStartPaymentError(JSONServiceDTO serviceResponse) {
		flowEnum = ICMP_FLOW_ENUM.START_PAYMENT_ERROR;
		this.serviceResponse = serviceResponse;
		String issuerScript;
		// A non-dip card has no chip session to answer, so the bridge is destroyed without an
		// issuer script.
		if (!isDipCard) {
			bridgeServer.onDestroy();
			return;
		} else {
			JSONServiceError error = serviceResponse.getError();
			if (error != null) {
				// The script is chosen by the data the error carries: a response container gives
				// the full form, a host code alone gives the shorter form, and neither gives the
				// fixed failure frame. Empty strings count as absent here, unlike in
				// closeBridgeConnection, which checks only for null.
				if (!CLStringUtil.isNullOrEmpty(error.getResponseContainer())) {
					issuerScript = constructFailedIssuerScriptWithBit55(serviceResponse);
				} else if (!CLStringUtil.isNullOrEmpty(error.getHostResponseCode())) {
					issuerScript = constructFailedIssuerScriptWithoutBit55(serviceResponse);
				} else {
					issuerScript = constructFailedIssuerScript();
				}
			} else {
				issuerScript = constructFailedIssuerScript();
			}
			// Unlike closeBridgeConnection, this path leaves isTransactionExSucceed unchanged.
			bridgeServer.writeIssuerScriptThread(issuerScript);
		}
	}

	@Override
	public void onStartPaymentTimeout(JSONServiceDTO serviceResponse) {
		flowEnum = ICMP_FLOW_ENUM.START_PAYMENT_TIMEOUT;
		this.serviceResponse = serviceResponse;
		bridgeServer.onDestroy();
	}

	@Override
	public void onConfirmPaymentRequest(JSONServiceDTO serviceResponse) {
		// If the bridge closes while still in this state, onBridgeServerClosed reports a
		// confirm-payment reader timeout.
		flowEnum = ICMP_FLOW_ENUM.CONFIRM_PAYMENT_REQUEST;
		this.serviceResponse = serviceResponse;
	}

	@Override
	public void doWriteIssuerScriptBeforeConfirmPayment(String serviceResponse,
			String cardData) {
		// Both parameters are ignored; the script comes from the stored serviceResponse inside
		// closeBridgeConnection.
		flowEnum = ICMP_FLOW_ENUM.WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT;
		closeBridgeConnection();
	}

	@Override
	public void onConfirmPaymentError(JSONServiceDTO dto) {
		flowEnum = ICMP_FLOW_ENUM.CONFIRM_PAYMENT_ERROR;
	}

	/** close bi-directional bridge connection between SDK and client */
	private void closeBridgeConnection() {

		String issuerScript;
		if (isDipCard) {
			// Outcomes for a dip card: no response gives the fixed failure; transaction details
			// mean success; an error with a host code gives a failure script with that code;
			// anything else gives the fixed failure. isTransactionExSucceed is set in each branch
			// for the later display step.
			if (this.serviceResponse == null) {
				isTransactionExSucceed = false;
				issuerScript = constructFailedIssuerScript();
			} else if (this.serviceResponse.getTransactionDetail() != null) {
				isTransactionExSucceed = true;
				// An empty response container selects the form whose IC-data length is 00.
				if (TextUtils.isEmpty(this.serviceResponse.getResponseContainer())) {
					issuerScript = constructSuccessIssuerScriptWithoutBit55(this.serviceResponse);
				} else {
					issuerScript = constructSuccessIssuerScriptWithBit55(this.serviceResponse);
				}

			} else if (this.serviceResponse.getError() != null) {
				isTransactionExSucceed = false;
				// A missing host code falls back to the fixed frame, because the host-code field
				// cannot be filled.
				if (this.serviceResponse.getError().getHostResponseCode() != null) {
					if (this.serviceResponse.getError().getResponseContainer() == null) {
						issuerScript = constructFailedIssuerScriptWithoutBit55(this.serviceResponse);
					} else {
						issuerScript = constructFailedIssuerScriptWithBit55(this.serviceResponse);
					}
				} else {
					issuerScript = constructFailedIssuerScript();
				}
			} else {
				isTransactionExSucceed = false;
				issuerScript = constructFailedIssuerScript();
			}
			startTransactionExTask();
			bridgeServer
					.writeIssuerScriptThread(issuerScript);
		}
		else {
			// Without a dip card there is no script to write, so the bridge is simply destroyed.
			bridgeServer.onDestroy();
		}

	}

	/**
	 * Create issuer script for a successful transaction without bit 55
	 * 
	 * @param startPaymentSuccessResponse
	 * @return
	 */
	private String constructSuccessIssuerScriptWithoutBit55(
			JSONServiceDTO startPaymentSuccessResponse) {
		// Layout: DF9201, an IC-data length of 00, 8A02 plus the host code in hex, 8906 plus the
		// approval code in hex. The lengths after 8A and 89 are fixed, so the codes are expected
		// to be 2 and 6 characters long.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("DF9201");
		// IC Data
		sBuilder.append("00");
		// host response code
		sBuilder.append("8A02");
		sBuilder.append(CLHexUtil.asciiToHex(startPaymentSuccessResponse
				.getTransactionDetail().getHostResponseCode()));
		// Approval code
		sBuilder.append("8906");
		sBuilder.append(CLHexUtil.asciiToHex(startPaymentSuccessResponse
				.getTransactionDetail().getApprovalCode()));
		// The whole body is prefixed with "FD" and its byte count (hex digits / 2). With a
		// 2-character host code and a 6-character approval code, the body is 6+2+4+4+4+12 = 32 hex
		// digits, so the count is 16.
		return String.format("%s%s%s", "FD",
				CLHexUtil.decToHex(sBuilder.length() / 2), sBuilder);
	}

	/**
	 * Create issuer script for a successful transaction with bit 55
	 * 
	 * @param startPaymentSuccessResponse
	 * @return
	 */

	private String constructSuccessIssuerScriptWithBit55(
			JSONServiceDTO startPaymentSuccessResponse) {
		// The IC-data length is the response container's byte count; for example, 20 hex digits
		// give 10, written in hex before the data.
		String ICDataLengthHex = CLHexUtil
				.decToHex(startPaymentSuccessResponse.getResponseContainer()
						.length() / 2);
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("DF9201");
		// IC Data
		sBuilder.append(ICDataLengthHex
				+ startPaymentSuccessResponse.getResponseContainer());
		// host response code
		sBuilder.append("8A02");
		sBuilder.append(CLHexUtil.asciiToHex(startPaymentSuccessResponse
				.getTransactionDetail().getHostResponseCode()));
		// Approval code
		sBuilder.append("8906");
		sBuilder.append(CLHexUtil.asciiToHex(startPaymentSuccessResponse
				.getTransactionDetail().getApprovalCode()));
		return String.format("%s%s%s", "FD",
				CLHexUtil.decToHex(sBuilder.length() / 2), sBuilder);
	}

	/**
	 * For start payment error (without bit 55)
	 * 
	 * @param startPaymentErrorResponse
	 * @return
	 */
	private String constructFailedIssuerScriptWithoutBit55(
			JSONServiceDTO startPaymentErrorResponse) {
		// This is the same frame as the success form without IC data, but it has no approval-code
		// field, because the error carries none.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("DF9201");
		sBuilder.append("00");
		// host response code
		sBuilder.append("8A02");
		sBuilder.append(CLHexUtil.asciiToHex(startPaymentErrorResponse
				.getError().getHostResponseCode()));
		return String.format("%s%s%s", "FD",
				CLHexUtil.decToHex(sBuilder.length() / 2), sBuilder);
	}

	/**
	 * For start payment error (with bit 55)
	 * 
	 * @param startPaymentErrorResponse
	 * @return
	 */
	private String constructFailedIssuerScriptWithBit55(
			JSONServiceDTO startPaymentErrorResponse) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("DF9201");
		// IC Data length followed by IC Data
		String responseContainer = startPaymentErrorResponse.getError().getResponseContainer();
		sBuilder.append(responseContainer == null ? "00"
				: CLHexUtil.decToHex(responseContainer.length() / 2));
		sBuilder.append(responseContainer);
		// host response code
		sBuilder.append("8A02");
		sBuilder.append(CLHexUtil.asciiToHex(startPaymentErrorResponse
				.getError().getHostResponseCode()));
		return String.format("%s%s%s", "FD",
				CLHexUtil.decToHex(sBuilder.length() / 2), sBuilder);

	}

	private String generatePadding(String amount) {

		// Left-pads the amount with zeros to 12 digits: "15000" gets 12-5 = 7 zeros and becomes
		// "000000015000". The amount must be at most 12 characters, or the array size is negative
		// and the constructor throws.
		return new String(new char[12 - amount.length()]).replace("\0", "0");
	}

	@Override
	public void onWriteError() {
		// A failed write ends the transaction for the user with the terminated message.
		transactionFlow.onTransactionErrorByInteraction(context
				.getString(R.string.transaction_terminated));
	}

	@Override
	public void onBridgeServerClosed() {
		// Setting this prevents proceedFailedResponse from scheduling another onDestroy after the
		// bridge has already closed.
		isBridgeClosed = true;
		CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
				flowEnum.name());
		// Reader-failure states (set by proceedFailedResponse) notify the flow and show a two-line
		// message. Host-outcome states show a status built from serviceResponse.
		if (flowEnum == ICMP_FLOW_ENUM.READER_TIME_OUT) {
			transactionFlow.onTransactionErrorByInteraction(context
					.getResources().getString(R.string.reader_waiting_timeout));
			runDoTransactionEx(constructTransactionStatus(TRANSAKSI, TIMEOUT),
					DISPLAY_TRANSACTION_RESULT_CODE);
		} else if (flowEnum == ICMP_FLOW_ENUM.PAYMENT_CANCELLED) {
			transactionFlow.onTransactionErrorByInteraction(context
					.getResources().getString(
							R.string.transaction_cancelled));
			runDoTransactionEx(constructTransactionStatus(TRANSAKSI, CANCELLED),
					DISPLAY_TRANSACTION_RESULT_CODE);
		} else if (flowEnum == ICMP_FLOW_ENUM.PROCESSING_ERROR) {
			// A processing error is reported as cancelled without a display command. It also marks
			// the card as a dip so a later closeBridgeConnection writes a script.
			isDipCard = true;
			transactionFlow.onTransactionErrorByInteraction(context
					.getResources().getString(
							R.string.transaction_cancelled));
		} else if (flowEnum == ICMP_FLOW_ENUM.CARD_EXPIRED) {
			transactionFlow.onTransactionErrorByInteraction(context
					.getResources().getString(R.string.expired_card));
			runDoTransactionEx(constructTransactionStatus(CARD, EXPIRED),
					DISPLAY_TRANSACTION_RESULT_CODE);
		} else if (flowEnum == ICMP_FLOW_ENUM.INVALID_CARD) {
			transactionFlow.onTransactionErrorByInteraction(context
					.getResources().getString(R.string.invalid_card_data));
			runDoTransactionEx(constructTransactionStatus(INVALID, CARD),
					DISPLAY_TRANSACTION_RESULT_CODE);
		} else if (flowEnum == ICMP_FLOW_ENUM.PAYMENT_DECLINED) {
			// A declined payment asks the flow for a reversal rather than reporting an interaction
			// error.
			transactionFlow.onReversalRequest();
			runDoTransactionEx(constructTransactionStatus(TRANSAKSI, GAGAL),
					DISPLAY_TRANSACTION_RESULT_CODE);
		} else if (flowEnum == ICMP_FLOW_ENUM.IPEK_NULL) {

			transactionFlow.onTransactionErrorByInteraction(context.getResources().getString(R.string.ipek_null));
			runDoTransactionEx(constructTransactionStatus(IPEK, NULL),
					DISPLAY_TRANSACTION_RESULT_CODE);
		} else if (   (flowEnum == ICMP_FLOW_ENUM.INIT_PAYMENT_ERROR) 
				   || (flowEnum == ICMP_FLOW_ENUM.INIT_PAYMENT_TIMEOUT)) {
			// When the stored response has no error object, an empty command string is sent.
			runDoTransactionEx(
					serviceResponse.getError() != null ? constructFailedTransactionStatus(serviceResponse)
							: "", DISPLAY_TRANSACTION_RESULT_CODE);
		} else if (flowEnum == ICMP_FLOW_ENUM.START_PAYMENT_ERROR) {
			runDoTransactionEx(
					serviceResponse.getError() != null ? constructFailedTransactionStatus(serviceResponse)
							: "", DISPLAY_TRANSACTION_RESULT_CODE);
		} else if (flowEnum == ICMP_FLOW_ENUM.START_PAYMENT_SUCCESS) {
			// Success is displayed and reported only when transaction details exist; otherwise
			// this state ends without any call.
			if (serviceResponse.getTransactionDetail() != null) {

				String transactionStatusDisplay = constructSuccessTransactionStatus(serviceResponse);
				CLLoggingHelper.verbose(
						CLICMPController.class.getSimpleName(),
						"TransactionStatusDisplay: "
								+ transactionStatusDisplay);
				runDoTransactionEx(transactionStatusDisplay,
						DISPLAY_TRANSACTION_RESULT_CODE);
				transactionFlow.onTransactionSuccess();

			}
		} else if (flowEnum == ICMP_FLOW_ENUM.WRITE_ISSUER_SCRIPT_BEFORE_CONFIRM_PAYMENT) {
			if (serviceResponse.getTransactionDetail() != null) {

				String transactionStatusDisplay = constructSuccessTransactionStatus(serviceResponse);
				CLLoggingHelper.verbose(
						CLICMPController.class.getSimpleName(),
						"TransactionStatusDisplay: "
								+ transactionStatusDisplay);
				runDoTransactionEx(transactionStatusDisplay,
						DISPLAY_TRANSACTION_RESULT_CODE);
				transactionFlow
						.onWriteIssuerScriptBeforeConfirmPaymentSuccess();

			}
		} else if (flowEnum == ICMP_FLOW_ENUM.CONFIRM_PAYMENT_REQUEST) {
			// In this state nothing is displayed; the flow alone is told of a reader timeout.
			transactionFlow.onConfirmPaymentReaderTimeout();
		} else if (flowEnum == ICMP_FLOW_ENUM.START_PAYMENT_TIMEOUT) {
			runDoTransactionEx(constructTransactionStatus(TRANSAKSI, TIMEOUT),
					DISPLAY_TRANSACTION_RESULT_CODE);
		}

	}

	/**
	 * Sends a hex command to the reader through TransactionEx.
	 * 
	 * @param tag_data
	 * @param request_code
	 */
	private void runDoTransactionEx(String tag_data, int request_code) {
		// payment must be set, since its amount fills the input; the other TransactionIn fields
		// are fixed for every command.
		TransactionIn trInputs = new TransactionIn();
		TransactionOut trOutput = new TransactionOut();

		/** fill 'TransactionIn' struct fields */
		trInputs.setAmount(payment.getAmount());
		trInputs.setCurrencyCode("978");
		trInputs.setOperation("C");
		trInputs.setTermNum("58");
		trInputs.setAuthorizationType("2");
		trInputs.setCtrlCheque("2");
		trInputs.setUserData1("");
		/** fill the command */
		String tag_str = tag_data;
		byte[] tag_byte = null;
		try {
			// Converts the hex string to bytes in two passes: each ASCII hex digit is first turned
			// into its 0-15 value in place, then pairs are combined as high*16+low. "FC29" becomes
			// 0xFC, 0x29.
			byte[] bytes = tag_str.getBytes("ISO-8859-1");
			byte[] temp = new byte[bytes.length / 2];
			int i = 0;
			for (i = 0; i < bytes.length; i++) {
				if (bytes[i] >= 'a' && bytes[i] <= 'f')
					bytes[i] = (byte) (bytes[i] - 'a' + 10);
				else if (bytes[i] >= 'A' && bytes[i] <= 'F')
					bytes[i] = (byte) (bytes[i] - 'A' + 10);
				else if (bytes[i] >= '0' && bytes[i] <= '9')
					bytes[i] = (byte) (bytes[i] - '0');
			}
			i = 0;
			int int_t = 0;
			// The string must have an even length of hex digits; any other character is left as
			// its raw byte and corrupts the pair it falls in.
			while (i < bytes.length) {
				String str = String.format("%02x", bytes[i] * 16 + bytes[i + 1]);
				temp[int_t++] = (byte) Integer.parseInt(str, 16);
				i += 2;
			}
			tag_byte = temp;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		// The reply buffer holds 5000 bytes, a fixed upper bound on the reader's answer.
		byte[] rcvBuF = new byte[5000];
		/** log the transaction inputs */
		CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
				"Amount:" + trInputs.getAmount() + " " + "Currency:"
						+ trInputs.getCurrencyCode() + " " + "Operation:"
						+ trInputs.getOperation());
		CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
				"TermNum:" + trInputs.getTermNum() + " " + "AuthoType:"
						+ trInputs.getAuthorizationType() + " "
						+ "CtrlCheque:" + trInputs.getCtrlCheque());
		CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
				"UserData:" + trInputs.getUserData1());
		/** do transaction EX task */
		new CLDoTransactionExTask(this, mPclService, trInputs, trOutput, 0,
				tag_byte, rcvBuF, request_code).execute();
	}

	@Override
	public void onTransactionExSucceed(String readerResponse, int requestCode) {
		
		
		
		CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
				"Response Via TransactionEx: " + readerResponse);
		// The raw reply is kept; for a non-dip card it is also handed to onInitPayment as the card
		// data.
		this.readerResponse = readerResponse;
		/** parse the returned data */
		String tag_result = parseReaderResponse(readerResponse);
		// On success, a dip card has finished its display or issuer step, so the bridge is
		// destroyed. A non-dip card still needs init payment, so the raw reply goes to the flow.
		if (tag_result.equals(SUCCESS_TAG)) {
			if (isDipCard) {
				bridgeServer.onDestroy();
			} else {
				transactionFlow.onInitPayment(readerResponse, false,
						this.payment);
			}
		} else {
			// Any non-success code, including "ipek_null", is mapped to a flow state before the
			// bridge closes.
			isTransactionExSucceed = false;
			proceedFailedResponse(tag_result);
		}
	}

	/**
	 * Extracts the result code that follows the error tag. Returns
	 * "ipek_null" when the value after DF9201 is 00.
	 * 
	 * @param readerData
	 */
	private String parseReaderResponse(String readerData) {
		// The code is the 8 characters after "ce04": "...ce04200c0009..." gives "200c0009".
		// indexOf is case-sensitive, so the reply must use lowercase hex.
		int startPosition = readerData.indexOf(ERR_TAG);
		String tag_result = readerData.substring(startPosition + 4,
				startPosition + 12);
		// The two characters after "df9201" are read; "00" there overrides whatever code was found
		// after "ce04".
		int startPosition2 = readerData.indexOf("df9201");
		String ipekCheck = readerData.substring(startPosition2 + 6,
				startPosition2 + 8);
		if (ipekCheck.equals("00")) {
			tag_result = "ipek_null";
		}
		return tag_result;
	}

	/**
	 * Maps a failed reader result code to the flow state and closes the
	 * bridge server if it is still open.
	 * 
	 * @param rcode
	 */
	private void proceedFailedResponse(String rcode) {
		// Logs the time since startNonCashTransaction, showing how long the reader waited before
		// failing.
		CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
				"ICMP waiting duration: "
						+ (System.currentTimeMillis() - startSession) + " ms.");
		// Each known reader code maps to one flow state; onBridgeServerClosed turns that state
		// into a message and a display command.
		switch (rcode) {
		case "200c0008": // reader timeout
			flowEnum = ICMP_FLOW_ENUM.READER_TIME_OUT;
			break;
		case "200c0009": // cancelled
			flowEnum = ICMP_FLOW_ENUM.PAYMENT_CANCELLED;
			break;
		case "200c0020": // processing error
			// For signature or no-PIN modes the flow state is left unchanged. Without a service
			// response yet, it is a processing error.
			if (serviceResponse != null && (serviceResponse.getVerificationMode() == CLVerificationMode.SIGNATURE
					|| serviceResponse.getVerificationMode() == CLVerificationMode.NO_PIN)) {
				// do nothing.
			} else {
				flowEnum = ICMP_FLOW_ENUM.PROCESSING_ERROR;
			}
			break;
		case "200c008c": // invalid card
			flowEnum = ICMP_FLOW_ENUM.INVALID_CARD;
			break;
		case "200c0038": // expired card
			flowEnum = ICMP_FLOW_ENUM.CARD_EXPIRED;
			break;
		case "200c0024": // PAYMENT DECLINED
			flowEnum = ICMP_FLOW_ENUM.PAYMENT_DECLINED;
			break;
		case "ipek_null":
			flowEnum = ICMP_FLOW_ENUM.IPEK_NULL;
			break;
		// Any unlisted code is treated as a declined payment, which leads to a reversal request.
		default:
			flowEnum = ICMP_FLOW_ENUM.PAYMENT_DECLINED;
			break;
		}
		// The bridge is destroyed 500 ms later, and only if it is still open. new Handler() binds
		// to the calling thread's Looper, so this must run on a thread that has one.
		if (!isBridgeClosed) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					bridgeServer.onDestroy();
				}
			}, 500);
		}
	}

	/**
	 * After the result screen, the reader is asked to remove the card.
	 */
	@Override
	public void onTransactionDisplayTransactionResult(String readerData) {
		/** ask the reader to remove the card */
		removeCardCommand();
	}

	@Override
	public void checkConnectionStatus(String message) {
	}

	@Override
	public void cancelReadingCheckingHandler() {
	}

	@Override
	public void onTransactionRemoveCard(String readerData) {
	}

	@Override
	public void onTransactionExFailed() {
		// A missing reader reply ends the transaction with a no-response message.
		stopTransactionExTask();
		transactionFlow.onTransactionErrorByInteraction(context.getResources()
				.getString(R.string.no_response_from_reader));
	}

	@Override
	public void removeCard() {
	}

	/**
	 * Shows the transaction result on the reader.
	 * 
	 * @param dto
	 */
	private void displayTransactionStatus(JSONServiceDTO dto) {
		/** message data that will be display at ICMP device */
		String transactionStatusDisplay;
		// A null response gives the plain failure screen. Otherwise the screen follows
		// isTransactionExSucceed as set in closeBridgeConnection or cancelTransaction.
		if (dto == null) {
			transactionStatusDisplay = constructNullTransactionStatus();
		} else if (isTransactionExSucceed) {
			transactionStatusDisplay = constructSuccessTransactionStatus(dto);
		} else {
			transactionStatusDisplay = constructFailedTransactionStatus(dto);
		}

		CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
				"TransactionStatusDisplay: " + transactionStatusDisplay);
		runDoTransactionEx(transactionStatusDisplay,
				DISPLAY_TRANSACTION_RESULT_CODE);
	}

	/**
	 * Builds a display command with the title on line 2 and the message on
	 * line 3.
	 * 
	 * @param title
	 * @param message
	 * @return
	 */
	private String constructTransactionStatus(String title, String message) {
		// Layout: header, line-2 tag and 16-byte title, line-3 tag and 16-byte message, beep on,
		// then the DD24 trailer. Each text constant is 32 hex digits.
		StringBuilder sb = new StringBuilder();
		sb.append(DC014C);
		sb.append(SECOND_LINE);
		sb.append(title);
		sb.append(THIRD_LINE);
		sb.append(message);
		sb.append(BEEP_ON);
		sb.append(DD24);
		String hex_data = sb.toString();
		// The prefix is "FC" plus the body's byte count in hex. Here the body is 6+40+40+10+76 =
		// 172 hex digits, so the count is 86.
		String length = CLHexUtil.decToHex(hex_data.length() / 2);
		return String.format("%s%s%s", FC, length, hex_data);
	}

	/**
	 * Builds the display command for a successful transaction, showing the
	 * approval code on line 4.
	 * 
	 * @param dto
	 * @return
	 */
	private String constructSuccessTransactionStatus(JSONServiceDTO dto) {
		StringBuilder sb = new StringBuilder();
		sb.append(DC014C);
		sb.append(FIRST_LINE);
		sb.append(TRANSAKSI);
		sb.append(SECOND_LINE);
		sb.append(BERHASIL);
		sb.append(THIRD_LINE);
		sb.append(APP_CODE);
		sb.append(FOURTH_LINE);
		sb.append(constructHexHostResponseCode(dto.getTransactionDetail()
				.getApprovalCode()));
		sb.append(BEEP_ON);
		sb.append(DD24);

		String hex_data = sb.toString();
		String size = CLHexUtil.decToHex(hex_data.length() / 2);
		return String.format("%s%s%s", FC, size, hex_data);
	}

	/**
	 * Builds the display command for a failed transaction, showing the error
	 * code on line 4.
	 * 
	 * @param dto
	 * @return
	 */
	private String constructFailedTransactionStatus(JSONServiceDTO dto) {
		StringBuilder sb = new StringBuilder();
		sb.append(DC014C);
		sb.append(FIRST_LINE);
		sb.append(TRANSAKSI);
		sb.append(SECOND_LINE);
		sb.append(GAGAL);
		sb.append(THIRD_LINE);
		sb.append(ERR_CODE);
		sb.append(FOURTH_LINE);
		if (dto.getError() == null) {
			sb.append(constructHexHostResponseCode("00000"));
		} else if (dto.getError().getHostResponseCode() == null) {
			sb.append(constructHexHostResponseCode(Integer.valueOf(
					dto.getError().getCode()).toString()));
		} else {
			sb.append(constructHexHostResponseCode(dto.getError()
					.getHostResponseCode()));
		}
		sb.append(DD24);

		String hex_data = sb.toString();
		String length = CLHexUtil.decToHex(hex_data.length() / 2);
		return String.format("%s%s%s", FC, length, hex_data);
	}

	/**
	 * Same frame shape as constructTransactionStatus(TRANSAKSI, GAGAL); used when
	 * displayTransactionStatus gets no response.
	 */
	private String constructNullTransactionStatus() {
		StringBuilder sb = new StringBuilder();
		sb.append(DC014C);
		sb.append(SECOND_LINE);
		sb.append(TRANSAKSI);
		sb.append(THIRD_LINE);
		sb.append(GAGAL);
		sb.append(BEEP_ON);
		sb.append(DD24);
		String hex_data = sb.toString();
		String length = CLHexUtil.decToHex(hex_data.length() / 2);
		return String.format("%s%s%s", FC, length, hex_data);
	}

	/**
	 * Converts the code to hex and centers it with space padding in a
	 * 16-character line.
	 * 
	 * @param hostResponseCode
	 * @return
	 */
	private String constructHexHostResponseCode(String hostResponseCode) {
		// The code is centered in a 32-hex-digit line. Each space is "20" (2 hex digits), so poss
		// = (32 - hex length) / 4 spaces go on each side. A 4-digit hex gives poss 7: 14+4+14 =
		// 32.
		String hex = CLHexUtil.asciiToHex(hostResponseCode);
		int poss = (32 - hex.length()) / 4;
		/** padd empties with space */
		String str = String.format("%s%s%s", generateSpacePadding(poss), hex,
				generateSpacePadding(poss));
		// When the halves do not fill 32, the leftover goes to the left. A 10-digit hex gives poss
		// 5, so 10+10+10 = 30. The left side becomes (32-30)/2+5 = 6 spaces, giving 12+10+10 = 32.
		if (str.length() != 32) {
			str = String.format("%s%s%s", generateSpacePadding((32 - str.length()) / 2 + poss),
					hex, generateSpacePadding(poss));
		}
		return str;
	}

	/**
	 * generate space padding
	 * 
	 * @param count
	 * @return
	 */
	private String generateSpacePadding(int count) {
		// Returns count copies of "20", which is 2*count hex digits; a zero count yields an empty
		// string.
		return new String(new char[count]).replace("\0", "20");
	}

	@Override
	public void onStateChanged(String data) {
		// "CONNECTED" starts a serial read unless one is already running; any other state marks
		// the companion disconnected and notifies the listener.
		if (data.equals("CONNECTED")) {
			if (!isGettingSerialNumber) {
				getSerialNumber();
			}
		} else {
			readerCompanion.setConnected(false);
			readerCompanion.setMessage(context
					.getString(R.string.reader_disconnected));
			readerConnection.onReaderDisconnected(readerCompanion,
					isManualClose);
		}
	}

	@Override
	public void onClientIsReady() {
		// The prefix is picked by verification mode, and SIGNATURE and NO_PIN share one. The 12
		// zero-padded amount digits go straight into the hex stream, so they become 6 bytes,
		// followed by the title field.
		if (payment.getVerificationMode() == CLVerificationMode.PIN) {
			runDoTransactionEx(String.format("%s%s%s%s", PIN_REQUEST,
					generatePadding(payment.getAmount()), payment.getAmount(),
					getHexTransactionName()), CARD_REQUEST_CODE);
		} else if (payment.getVerificationMode() == CLVerificationMode.SIGNATURE || payment.getVerificationMode() == CLVerificationMode.NO_PIN) {
			runDoTransactionEx(String.format("%s%s%s%s", SIGNATURE_REQUEST,
					generatePadding(payment.getAmount()), payment.getAmount(),
					getHexTransactionName()), CARD_REQUEST_CODE);
		} else {
			runDoTransactionEx(String.format("%s%s%s%s", STANDARD_REQUEST,
					generatePadding(payment.getAmount()), payment.getAmount(),
					getHexTransactionName()), CARD_REQUEST_CODE);
		}
	}

	/** last response received from the reader */
	private String readerResponse;

	/**
	 * get hex string transaction name
	 * 
	 * @return
	 */
	private String getHexTransactionName() {

		// Each supported transaction name maps to its title field; any other name returns null.
		if (this.payment.getTransactionNameEnum().equals(
				CLTransactionNameEnum.SALE)) {
			return SALE_TITLE;
		} else if (this.payment.getTransactionNameEnum().equals(
				CLTransactionNameEnum.CARD_VER)) {
			return CARD_VER_TITLE;
		} else if (this.payment.getTransactionNameEnum().equals(
				CLTransactionNameEnum.COMPLETION)) {
			return COMPLETION_TITLE;
		} else if (this.payment.getTransactionNameEnum().equals(
				CLTransactionNameEnum.BILL)) {
			return BILL_TITLE;
		}
		return null;
	}

	/**
	 * Card data arriving from the bridge client goes straight to init payment as a dip card.
	 */
	@Override
	public void onClientReceive(String readerData) {
		/** Only Process for DIP cards */
		proceedDipInitPayment(readerData);
	}

	/**
	 * starts init payment with the card data read from the reader
	 * 
	 * @param readerResponse
	 */
	private void proceedDipInitPayment(String readerResponse) {
		// Marking the card as a dip makes the later closeBridgeConnection and onStartPaymentError
		// write issuer scripts instead of just destroying the bridge.
		this.readerResponse = readerResponse;
		/** after reading the card */
		isDipCard = true;
		transactionFlow.onInitPayment(readerResponse, true, payment);
	}

	@Override
	public void onClientReadyTobeClosed() {
		stopTransactionExTask();
	}

	/** start transaction Ex timeout; currently does nothing */
	private void startTransactionExTask() {
	}

	/** stop transaction Ex timeout; currently does nothing */
	private void stopTransactionExTask() {
	}

	/**
	 * Either when activity start or the service was killed by the OS, will call
	 * this method.
	 */
	private void initService() {

		// Binds only once; mBound takes bindService's result, so a failed bind lets a later call
		// try again. The log flag defaults to false here but true in startPclService.
		if (!mBound) {
			Log.d(CLICMPController.class.getSimpleName(), "initService");
			SharedPreferences prefs = context.getSharedPreferences(
					"PCLSERVICE", Context.MODE_PRIVATE);

			boolean enableLog = prefs.getBoolean("ENABLE_LOG", false);

			Intent intent = null;
			mServiceConnection = new PclServiceConnection();
			intent = new Intent(context, PclService.class);
			intent.putExtra("PACKAGE_NAME", context.getPackageName());
			intent.putExtra("FILE_NAME", "pairing_addr.txt");
			intent.putExtra("ENABLE_LOG", enableLog);
			mBound = context.bindService(intent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * release all service context.
	 * 
	 * @param context
	 *            context.
	 */
	private void releaseService(Context context) {
		// Unbinds only when bound, since unbinding an unbound connection throws
		// IllegalArgumentException.
		if (mBound) {
			CLLoggingHelper.verbose("releaseService");
			context.unbindService(mServiceConnection);
			mBound = false;
		}
	}

	/**
	 * class to listen for a connection to the PCLService.
	 */
	private class PclServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// get the object from the binder.
			PclService.LocalBinder binder = (PclService.LocalBinder) service;
			// The binder is a local one, so the service object is used directly in this process.
			mPclService = binder.getService();
			mPclService.addDynamicBridge(8888, 1);
			// There are three cases. A known serial with the companion connected reports
			// connected. A known serial without a connection reports disconnected. An empty serial
			// reports connecting and starts the serial read, which reports the result when it
			// ends.
			if (!readerCompanion.getSerialNumber().equals("")
					&& readerCompanion.isConnected()) {
				readerCompanion.setConnected(true);
				readerCompanion.setMessage(context
						.getString(R.string.reader_connected));
				readerConnection.onReaderConnected(readerCompanion);
			} else if (!readerCompanion.getSerialNumber().equals("")
					&& !readerCompanion.isConnected()) {
				readerCompanion.setConnected(false);
				readerCompanion.setMessage(context
						.getString(R.string.reader_disconnected));
				readerConnection.onReaderDisconnected(readerCompanion,
						isManualClose);
			} else {
				readerCompanion.setConnected(false);
				readerCompanion.setMessage(context
						.getString(R.string.reader_connecting));
				readerConnection.onReaderConnecting(readerCompanion);
				getSerialNumber();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes the serial task and isCompanionConnected treat the
			// service as absent.
			mPclService = null;
			CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
					"onServiceDisconnected");
			readerCompanion.setConnected(false);
			readerCompanion.setMessage(context
					.getString(R.string.reader_disconnected));
			readerConnection.onReaderDisconnected(readerCompanion,
					isManualClose);

		}
	}

	/**
	 * A simple BroadcastReceiver to get change in StateMachine.
	 */
	private class StateReceiver extends BroadcastReceiver {

		private CLCommonActivityInterface viewOwner = null;

		StateReceiver(CLCommonActivityInterface viewOwner) {
			super();
			this.viewOwner = viewOwner;
		}

		@SuppressLint("UseValueOf")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "state" extra is forwarded as it is; onStateChanged compares it to "CONNECTED".
			String data = intent.getStringExtra("state");
			CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
					String.format("receiver: State %s", data));
			viewOwner.onStateChanged(data);
		}
	}

	private void openBridgeConnection() {
		// Both a connected companion and a known serial are required; otherwise no bridge opens
		// and the payment does not proceed.
		if (isCompanionConnected() && !TextUtils.isEmpty(readerCompanion.getSerialNumber())) {
			openBridgeServer(1, true);
		}
	}

	private void openBridgeServer(int type, boolean reqReaderConnected) {
		if (mPclService != null) {
			// The local bridge is added only when the service is bound; the bridge server object
			// is created either way.
			mPclService.addDynamicBridgeLocal(8888, type);
		}

		// This replaces the field created at declaration or by the previous payment, with this
		// controller as its callback.
		bridgeServer = new CLBridgeServer(8888, 2000, 5000,
				reqReaderConnected, this);
	}

	/**
	 * returns whether the component is connected or not.
	 * 
	 * @return connected status.
	 */
	private boolean isCompanionConnected() {
		// Returns true only when the service is bound, serverStatus succeeds and the first status
		// byte equals 0x10.
		if (mPclService != null) {
			byte[] serverStatusData = new byte[1];
			if (mPclService.serverStatus(serverStatusData)) {
				if (serverStatusData[0] == 0x10) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * registers the state receiver.
	 */
	private void initStateReceiver() {
		// Registers at most once; the receiver hears only the service's state-changed action.
		if (m_StateReceiver == null) {
			m_StateReceiver = new StateReceiver(this);
			IntentFilter filter = new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED");
			context.registerReceiver(m_StateReceiver, filter);
			CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
					"Init Service");
		}
	}

	private void releaseStateReceiver() {
		if (m_StateReceiver != null) {
			// Nulling the field lets initStateReceiver register again later.
			context.unregisterReceiver(m_StateReceiver);
			m_StateReceiver = null;
		}
	}

	/**
	 * starts the main service.
	 */
	private void startPclService() {

		// Starts at most once; the flag is set only when startService returns a component.
		if (!mServiceStarted) {

			SharedPreferences prefs = context.getSharedPreferences(
					"PCLSERVICE", Context.MODE_PRIVATE);

			boolean enableLog = prefs.getBoolean("ENABLE_LOG", true);
			Intent intent = new Intent(context, PclService.class);
			intent.putExtra("PACKAGE_NAME", context.getPackageName());
			intent.putExtra("FILE_NAME", "pairing_addr.txt");
			intent.putExtra("ENABLE_LOG", enableLog);
			if (context.startService(intent) != null) {
				mServiceStarted = true;
			}
		}
		CLLoggingHelper.verbose(CLICMPController.class.getSimpleName(),
				"mServiceStarted");
	}

	/**
	 * stop the service.
	 */
	private void stopPclService(Context activityContext) {
		// Stops only a service this controller started; the flag clears only when stopService
		// reports that it stopped one.
		if (mServiceStarted) {
			Intent intent = new Intent(activityContext, PclService.class);
			if (activityContext.stopService(intent)) {
				mServiceStarted = false;
			}
		}
	}

	/**
	 * request removing card if it is still on ICMP device.
	 */
	private void removeCardCommand() {
		startTransactionExTask();
		// The separate request code lets the reply be told apart from the display-result reply.
		runDoTransactionEx(REMOVE_CARD_REQUEST, REMOVE_CARD_REQUEST_CODE);

	}

	/**
	 * Default failed issuer script
	 * 
	 * @return
	 */
	private String constructFailedIssuerScript() {
		// Fixed frame for a failure with no host data: "FD" and a length of 04 bytes, followed by
		// "DF9201" with an IC data length of 00.
		return "FD04DF920100";
	}
}
