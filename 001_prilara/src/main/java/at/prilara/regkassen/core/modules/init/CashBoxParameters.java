/*
 * A mutable holder that DemoCashBox reads for every receipt. It supplies the cash box ID for the
 * machine code, the IV and the chain start; the AES key for the counter; the DEP module for
 * storing and chaining; and the JWS module list, indexed by an instruction's device number.
 */
package at.prilara.regkassen.core.modules.init;

import at.prilara.regkassen.core.modules.DEP.SimpleMemoryDEPModule;
import at.prilara.regkassen.core.modules.print.SimplePDFPrinterModule;
import at.prilara.regkassen.core.modules.signature.jws.JWSModule;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * What a DemoCashBox is made of; the JWS modules are its signature devices, by index.
 */
public class CashBoxParameters {

    private String cashBoxId;
    private String companyID;
    private SecretKey turnOverCounterAESKey;
    /**
     * Has no default and is dereferenced for every receipt, so it must be set before DemoCashBox
     * runs.
     */
    private SimpleMemoryDEPModule depModul;
    private SimplePDFPrinterModule printerModule;
    /**
     * Final and without a setter, so devices are added through the returned list, and the order in
     * which they are added fixes each device's index.
     */
    private final List<JWSModule> jwsSignatureModules = new ArrayList<>();

    public String getCashBoxId() {
        return cashBoxId;
    }

    public void setCashBoxId(String cashBoxId) {
        this.cashBoxId = cashBoxId;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public SecretKey getTurnOverCounterAESKey() {
        return turnOverCounterAESKey;
    }

    public void setTurnOverCounterAESKey(SecretKey turnOverCounterAESKey) {
        this.turnOverCounterAESKey = turnOverCounterAESKey;
    }

    public SimpleMemoryDEPModule getDepModul() {
        return depModul;
    }

    public void setDepModul(SimpleMemoryDEPModule depModul) {
        this.depModul = depModul;
    }

    public void setPrinterModule(SimplePDFPrinterModule printerModule) {
        this.printerModule = printerModule;
    }

    public List<JWSModule> getJwsSignatureModules() {
        return jwsSignatureModules;
    }
}
