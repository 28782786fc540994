/*
 * doInitPrinterConnection must come first: it stores the service, resolves the companion and
 * builds the controller. Until then every print call finds no controller and, with no service set,
 * reports nothing. The printerCompanion field is the object held in the application state. The
 * connection callbacks copy each reported connected flag and message into it before passing it on,
 * so the service always gets that same instance. A later init replaces the controller and
 * registers this handler as its receiver again.
 */
package com.prirerio.android.sdk.printing;

import android.content.Context;
import android.graphics.Bitmap;

import com.prirerio.android.sdk.CLApplicationState;
import com.prirerio.android.sdk.CLErrorResponse;
import com.prirerio.android.sdk.ICLApplicationState;
import com.prirerio.android.sdk.bean.TransactionType;
import com.prirerio.android.sdk.companion.hybrid.CLBBReaderHandler;
import com.prirerio.android.sdk.companion.printer.CLPrinterCompanion;
import com.prirerio.android.sdk.companion.printer.CLPrinterTypeEnum;
import com.prirerio.android.sdk.companion.printer.ICLPrinterConnection;
import com.prirerio.android.sdk.companion.printer.ICLPrinterController;
import com.prirerio.android.sdk.companion.printer.bbpos.CLSimplyController;
import com.prirerio.android.sdk.model.CLPrintObject;
import com.prirerio.android.sdk.payment.CLPaymentResponse;
import com.prirerio.android.sdk.service.CLErrorStatus;
import com.prirerio.android.sdk.util.CLDeviceUtil;

import java.util.ArrayList;

/**
 * Prints on the printer companion of the application state (the first paired printer is taken into
 * the state when it holds none): a SimplyPrint printer through CLSimplyController, the printer of a
 * hybrid reader through CLBBReaderHandler. Connection states and finished jobs come back as
 * onPrintingSuccess with the companion, failures as onPrintingError; without a printer every job
 * ends in onPrintingError with NO_PRINTER_PAIRED.
 */
public class CLPrinterHandler implements ICLPrintingHandler, ICLPrinterConnection {

    private Context context;
    private ICLApplicationState applicationState;
    private ICLPrinterService printerService;
    /**
     * Null when no printer is paired or the companion's type is null. Every print method checks it
     * through isPrinterReady.
     */
    private ICLPrinterController printerController;
    /**
     * Non-null whenever printerController is, because the controller is only built from it. The
     * connection callbacks write into this object.
     */
    private CLPrinterCompanion printerCompanion;

    public CLPrinterHandler(Context context) {
        this.context = context;
        applicationState = CLApplicationState.getInstance(context);
    }

    @Override
    public void doInitPrinterConnection(ICLPrinterService printerService) {
        this.printerService = printerService;
        printerCompanion = getPrinterCompanion();
        // A companion whose name matched a configured prefix but neither known model has a null
        // type and yields no controller. Printing then reports NO_PRINTER_PAIRED.
        printerController = printerCompanion == null ? null : getPrinterController(printerCompanion.getCLPrinterTypeEnum());

        if (printerController != null) {
            // The receiver is registered before connecting, so the first connection callbacks
            // already reach this handler.
            printerController.doRegisterPrinterReceiver(this);
            printerController.doInitPrinterConnection(printerCompanion);
        }
    }

    /**
     * The receipt layout follows the payment's type; a card payment with a captured signature gets
     * the receipt that prints it.
     */
    @Override
    public void doPrint(CLPaymentResponse paymentResponse) {
        if (!isPrinterReady()) {
            return;
        }
        // Example: a GOPAY_QR payment goes to doPrintGoPay whether or not it has a signature. Only
        // types outside the six listed fall through to the signature check.
        TransactionType transactionType = paymentResponse.getTransactionType();

        if (transactionType == TransactionType.CASH) {
            printerController.doPrintCash(paymentResponse);
        } else if (transactionType == TransactionType.MINIATM_TRANSFER) {
            printerController.doPrintBtpnDebitTransfer(paymentResponse);
        } else if (transactionType == TransactionType.OVO_PUSH_TO_PAY) {
            printerController.doPrintOvo(paymentResponse);
        } else if (transactionType == TransactionType.DIMOPAY) {
            printerController.doPrintDimo(paymentResponse);
        } else if (transactionType == TransactionType.GOPAY_QR) {
            printerController.doPrintGoPay(paymentResponse);
        } else if (transactionType == TransactionType.KREDIVO_QR) {
            printerController.doPrintKredivo(paymentResponse);
        } else if (paymentResponse.getSignature() != null) {
            printerController.doPrintNonCashWithSign(paymentResponse);
        } else {
            printerController.doPrintNonCash(paymentResponse);
        }
    }

    @Override
    public void doPrintQR(Bitmap bitmap) {
        if (isPrinterReady()) {
            printerController.doPrintBarcode(bitmap);
        }
    }

    public void doPrintFreeText(ArrayList<CLPrintObject> printObjects) {
        if (isPrinterReady()) {
            printerController.doPrintFreeText(printObjects);
        }
    }

    public void doCheckPrinterCompanion() {
        CLPrinterCompanion companion = getPrinterCompanion();
        // Re-reads the companion from state, pairing one if needed, instead of using the field, so
        // it works before init. A companion with an unknown type counts as no printer. Before
        // init, printerService is null, so neither outcome is reported.
        if (companion == null || companion.getCLPrinterTypeEnum() == null) {
            onNoPrinter();
        } else if (printerService != null) {
            printerService.onPrintingSuccess(companion);
        }
    }

    public void doClosePrinterConnection() {
        // Both close and unregister do nothing until init has built a controller.
        if (printerController != null) {
            printerController.doClosePrinterConnection();
        }
    }

    public void doUnregisterPrinterReceiver() {
        if (printerController != null) {
            printerController.doUnregisterPrinterReceiver();
        }
    }

    /**
     * The controllers keep one receiver for all handlers, so the handler that prints takes it back
     * and the job's outcome reaches its own service.
     */
    private boolean isPrinterReady() {
        if (printerController == null) {
            onNoPrinter();
            return false;
        }
        printerController.doRegisterPrinterReceiver(this);
        return true;
    }

    private CLPrinterCompanion getPrinterCompanion() {
        // Pairs only once: when the state already holds a companion, even one with a null type,
        // the bonded devices are not searched again.
        if (applicationState.getPrinterCompanion() == null) {
            // Gives {name, address} for the first bonded device whose name starts with a
            // configured prefix, or null.
            String[] printer = CLDeviceUtil.pairedCompanion(applicationState.getPropertyHolder().getPrinterNamePrefixes());
            if (printer != null) {
                CLPrinterCompanion companion = new CLPrinterCompanion();
                companion.setCompanionName(printer[0]);
                companion.setBtAddress(printer[1]);
                companion.setCLPrinterTypeEnum(getPrinterTypeEnum(printer[0]));
                // Only the WisePad 2 Plus is marked hybrid; a SIMPLYP name gives false.
                companion.setHybrid(companion.getCLPrinterTypeEnum() == CLPrinterTypeEnum.BBPOS_WISEPAD2_PLUS);
                applicationState.setPrinterCompanion(companion);
            }
        }
        return applicationState.getPrinterCompanion();
    }

    /**
     * The printer model a paired device's name stands for (prefixes as in CLPropertiesHolder).
     */
    private static CLPrinterTypeEnum getPrinterTypeEnum(String name) {
        // The name must not be null. A name with any other prefix gives null, which later counts
        // as no printer.
        if (name.startsWith("SIMPLYP")) {
            return CLPrinterTypeEnum.BBPOS_SIMPLYPRINT;
        } else if (name.startsWith("CP100P")) {
            return CLPrinterTypeEnum.BBPOS_WISEPAD2_PLUS;
        }
        return null;
    }

    /**
     * Each call builds a new controller; any type but these two gives null.
     */
    private ICLPrinterController getPrinterController(CLPrinterTypeEnum printerTypeEnum) {
        if (printerTypeEnum == CLPrinterTypeEnum.BBPOS_SIMPLYPRINT) {
            return new CLSimplyController(context);
        } else if (printerTypeEnum == CLPrinterTypeEnum.BBPOS_WISEPAD2_PLUS) {
            return new CLBBReaderHandler(context);
        }
        return null;
    }

    /**
     * Printer Connection
     */
    @Override
    public void onPrinterConnected(CLPrinterCompanion companion) {
        onPrinterStatus(companion);
    }

    @Override
    public void onPrinterConnecting(CLPrinterCompanion companion) {
        onPrinterStatus(companion);
    }

    /**
     * Only the connected flag and message are copied, so the name, address and type stay those
     * found at init. Connecting and connected both reach the service as onPrintingSuccess, told
     * apart by isConnected and the message.
     */
    private void onPrinterStatus(CLPrinterCompanion companion) {
        printerCompanion.setConnected(companion.isConnected());
        printerCompanion.setMessage(companion.getMessage());
        if (printerService != null) {
            printerService.onPrintingSuccess(printerCompanion);
        }
    }

    @Override
    public void onPrinterDisconnected(CLPrinterCompanion companion, boolean isManualClose) {
        // The state is updated before the error goes out. PRINTER_DISCONNECTED is sent whether or
        // not the close was manual.
        printerCompanion.setConnected(companion.isConnected());
        printerCompanion.setMessage(companion.getMessage());
        onPrinterError(CLErrorStatus.PRINTER_DISCONNECTED);
    }

    /**
     * Progress is not forwarded; the service hears only when a job finishes or fails.
     */
    @Override
    public void onPrintingOnProgress() {
    }

    @Override
    public void onPrintingFinished() {
        if (printerService != null) {
            printerService.onPrintingSuccess(printerCompanion);
        }
    }

    @Override
    public void onPrintingFailed() {
        onPrinterError(CLErrorStatus.PRINTER_FAILED);
    }

    @Override
    public void onPaperEmpty() {
        onPrinterError(CLErrorStatus.PAPER_EMPTY);
    }

    @Override
    public void onOverHeat() {
        onPrinterError(CLErrorStatus.PRINTER_OVERHEAT);
    }

    @Override
    public void onBatteryLow() {
        onPrinterError(CLErrorStatus.PRINTER_BATTERY_LOW);
    }

    @Override
    public void onConnectionError(String error) {
        // Unlike onPrinterError, the message is the controller's own text, not a resource string
        // looked up by code.
        if (printerService != null) {
            printerService.onPrintingError(new CLErrorResponse(CLErrorStatus.PRINTER_ERROR.getCode(), error));
        }
    }

    private void onNoPrinter() {
        onPrinterError(CLErrorStatus.NO_PRINTER_PAIRED);
    }

    /**
     * Every other error path ends here, with the message looked up by code as a string resource.
     * When no service is set, the error is dropped.
     */
    private void onPrinterError(CLErrorStatus errorStatus) {
        if (printerService != null) {
            printerService.onPrintingError(new CLErrorResponse(errorStatus.getCode(),
                    context.getString(CLErrorStatus.getErrorMessageByCode(errorStatus.getCode()))));
        }
    }
}
