// Stand-in for the outside point-of-sale client, written from its caller RKSVClientTest (003_test).
package net.pelnono.pos.rksv.common.constants.entities;

public enum RKSVReceiptType {
	RKSV_StartReceipt,
	RKSV_NullReceipt,
	RKSV_StandardReceipt,
	RKSV_TrainingsReceipt,
	RKSV_CancellationReceipt
}
