/* Stand-in for the host plugin's addon table: rows by key that survive a restart. */
package de.galvedor.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface Table {
    CompletableFuture<List<Row>> all();
    void put(Row row);
    void delete(String key);
}
