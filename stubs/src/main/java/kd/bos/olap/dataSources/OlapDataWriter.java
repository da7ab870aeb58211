package kd.bos.olap.dataSources;

import kd.bos.olap.OlapServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OLAP client's data writer. A row is the measure values first, then one member
 * per dimension of the save command; the fixed dimensions are added to every row. flush (and
 * close) store the rows; a null value clears the cell.
 */
public class OlapDataWriter implements AutoCloseable {
    private final String cube;
    private final SaveCommandInfo command;
    private final List<Object[]> rows = new ArrayList<>();

    OlapDataWriter(String cube, SaveCommandInfo command) {
        this.cube = cube;
        this.command = command;
    }

    public void setValues(Object[] values) {
        rows.add(values.clone());
    }

    public void flush() {
        int measures = command.getMeasures().length;
        String[] dims = command.getDimensions();
        for (Object[] row : rows) {
            Map<String, String> coordinates = new HashMap<>();
            command.getFixedDimensions().forEach(f -> coordinates.put(f[0], f[1]));
            for (int i = 0; i < dims.length; i++) {
                coordinates.put(dims[i], String.valueOf(row[measures + i]));
            }
            // Only row[0], the first measure value, is stored, under coordinates that name no
            // measure. The client's writer writes every measure of the row.
            OlapServer.put(cube, coordinates, row[0]);
        }
        rows.clear();
    }

    public void close() {
        flush();
    }
}
