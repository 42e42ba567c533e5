// Nothing prints: this module only takes the place the cash box parameters keep for a printer.
package at.prilara.regkassen.core.modules.print;

public class SimplePDFPrinterModule {
}
