/*
 * Single-method callback through which the scanner delivers barcode or error text.
 */
package commerce.kleegroup.com.smartpocket;

public interface ScanCallback<ResultT> {
    void execute(ResultT result);
}
