// Stand-in host's own part: the host's installed XML filter, segmenting a file plainly (see README: stubs/).
package host;

import com.peltetec.ws.WSContext;
import com.peltetec.ws.ais.AISException;
import com.peltetec.ws.ais.Node;
import com.peltetec.ws.filters.Filter;
import com.peltetec.ws.segment.SegmentedDocument;
import com.peltetec.wssdk.component.filter.WSSegmentWriter;
import com.peltetec.wssdk.linguistic.WSFilterService;

import java.io.IOException;

public class PlainXmlFilter extends Filter {
    /** Each translatable text run of the XML file becomes a segment of the document. */
    public boolean filter(WSContext context, Node node, SegmentedDocument doc) {
        WSSegmentWriter writer = new WSSegmentWriter();
        try {
            new WSFilterService().filter(writer, node.getReader());
        } catch (IOException | AISException e) {
            return false;
        }
        for (String s : writer.getSegments()) doc.addSegment(s);
        return true;
    }
}
