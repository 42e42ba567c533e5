// Stand-in for the outside point-of-sale client, written from its caller RKSVClientTest (003_test).
package net.pelnono.pos.rksv.common.constants.entities;

/**
 * The form a receipt's machine code is given in.
 */
public enum RKSVMachineCodeType {
	QR
}
