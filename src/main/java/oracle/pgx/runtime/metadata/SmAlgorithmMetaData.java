package oracle.pgx.runtime.metadata;

import java.io.IOException;
import java.net.URI;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.pgx.api.MalformedProgramException;
import oracle.pgx.metadata.AlgorithmMetaData;

/**
 * Algorithm metadata as the Green-Marl compiler writes it in JSON.
 */
public class SmAlgorithmMetaData implements AlgorithmMetaData {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String procedureName;

    /**
     * Reads the metadata JSON at the URI, which must name the entry procedure.
     */
    public static SmAlgorithmMetaData createFromURI(URI uri) throws IOException, MalformedProgramException {
        SmAlgorithmMetaData metaData = MAPPER.readValue(uri.toURL(), SmAlgorithmMetaData.class);
        if (metaData.procedureName == null) {
            throw new MalformedProgramException("the metadata at " + uri + " names no procedure");
        }
        return metaData;
    }

    @Override
    public String getProcedureName() {
        return procedureName;
    }
}
