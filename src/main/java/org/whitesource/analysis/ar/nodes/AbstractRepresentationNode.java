/*
 * Adds a parent type, a source position and ordered lists of in-data and out-data variables to the
 * graph node, with ports that wrap those variables. accept dispatches to a visitor, and getARFile
 * walks up the parents to the enclosing file.
 */
package org.whitesource.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.whitesource.analysis.AnalysisNode;

/**
 * A node of the program representation. It belongs to the type that encloses it (its parent) and
 * exchanges values through variables: each in-data variable is produced by another node's out-data.
 */
public abstract class AbstractRepresentationNode extends AnalysisNode {
    private final ARType parent;
    private final Position position;
    private final List<VariableName> inData = new ArrayList<>();
    private final List<VariableName> outData = new ArrayList<>();

    protected AbstractRepresentationNode(ARType parent, Position position) {
        this.parent = parent;
        this.position = position;
    }

    public Object accept(ARVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    public ARType getParent() {
        return parent;
    }

    public ARFile getARFile() {
        // Recurses through parents; if the chain ends without an ARFile, the result is null.
        return this instanceof ARFile ? (ARFile) this : parent == null ? null : parent.getARFile();
    }

    public Position getPosition() {
        return position;
    }

    /** Raw, as DataFlowVisitor adds what it reads from raw out-data lists. */
    @SuppressWarnings("rawtypes")
    public List getInData() {
        return inData;
    }

    public List<VariableName> getOutData() {
        return outData;
    }

    public ArrayList<InDataPort> getInDataPorts() {
        // Builds new port objects on each call, but they wrap the node's own VariableName
        // instances.
        return inData.stream().map(InDataPort::new).collect(Collectors.toCollection(ArrayList::new));
    }

    public ArrayList<OutDataPort> getOutDataPorts() {
        return outData.stream().map(OutDataPort::new).collect(Collectors.toCollection(ArrayList::new));
    }

    public void setOutDataPortsValues(Set<ARType> types) {
        // Every out-data variable receives the same set instance, not its own copy, so a later
        // change to that set shows in all of them.
        outData.forEach(variable -> variable.setData(types));
    }

    public String toCode() {
        // Produces a label such as "Return at f.py:3:4".
        return getClass().getSimpleName() + " at " + position;
    }
}
