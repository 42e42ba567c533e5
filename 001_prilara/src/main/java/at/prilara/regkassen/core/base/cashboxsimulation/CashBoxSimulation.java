/*
 * Describes one scenario as a plain bean filled through setters: the cash box ID, company ID,
 * Base64 AES key, number of signature devices and the ordered list of instructions. The order of
 * that list matters, because DemoCashBox chains each receipt to the one made before it.
 */
package at.prilara.regkassen.core.base.cashboxsimulation;

import java.util.ArrayList;
import java.util.List;

/**
 * A scenario (test case) file: the cash box, its AES key and the receipts to make, in order.
 */
public class CashBoxSimulation {

    private String simulationRunLabel;
    private String cashBoxId;
    private String companyID;
    private String base64AesKey;
    private int numberOfSignatureDevices;
    /**
     * Starts as an empty list, so a scenario without instructions yields no receipts instead of a
     * null list; the setter replaces the list with whatever it is given.
     */
    private List<CashBoxInstruction> cashBoxInstructionList = new ArrayList<>();

    public String getSimulationRunLabel() {
        return simulationRunLabel;
    }

    public void setSimulationRunLabel(String simulationRunLabel) {
        this.simulationRunLabel = simulationRunLabel;
    }

    public String getCashBoxId() {
        return cashBoxId;
    }

    public void setCashBoxId(String cashBoxId) {
        this.cashBoxId = cashBoxId;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getBase64AesKey() {
        return base64AesKey;
    }

    public void setBase64AesKey(String base64AesKey) {
        this.base64AesKey = base64AesKey;
    }

    public int getNumberOfSignatureDevices() {
        return numberOfSignatureDevices;
    }

    public void setNumberOfSignatureDevices(int numberOfSignatureDevices) {
        this.numberOfSignatureDevices = numberOfSignatureDevices;
    }

    public List<CashBoxInstruction> getCashBoxInstructionList() {
        return cashBoxInstructionList;
    }

    public void setCashBoxInstructionList(List<CashBoxInstruction> cashBoxInstructionList) {
        this.cashBoxInstructionList = cashBoxInstructionList;
    }
}
