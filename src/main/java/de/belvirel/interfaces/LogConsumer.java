/*
 * Generic sink for log entries: replace the whole list, append one entry, or replace the entry at
 * a position.
 */
package de.belvirel.interfaces;

import java.util.List;

public interface LogConsumer<T> {

    void setList(List<T> log);
    void appendList(T logEntry);
    void updateLine(int position, T logEntry);

}
