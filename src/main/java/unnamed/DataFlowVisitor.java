/*
 * Walks an abstract-representation tree and rewrites it into one linear control-flow chain with
 * data links between nodes. Each visit takes as its state the node that should run after the
 * visited one, splices the visited node in just before it, and returns the visited node. The
 * caller then gives that node's out data a fresh variable, made by the shared ARType, and adds the
 * same variable to its own in data. Every child is visited with its consumer as that state, so
 * children end up in visiting order ahead of the node that uses their values.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.whitesource.analysis.AnalysisNode;
import org.whitesource.analysis.ar.nodes.ARClass;
import org.whitesource.analysis.ar.nodes.ARType;
import org.whitesource.analysis.ar.nodes.ARVisitor;
import org.whitesource.analysis.ar.nodes.AbstractRepresentationNode;
import org.whitesource.analysis.ar.nodes.Assignment;
import org.whitesource.analysis.ar.nodes.DefaultAssignment;
import org.whitesource.analysis.ar.nodes.ImportAll;
import org.whitesource.analysis.ar.nodes.ImportAllReceiver;
import org.whitesource.analysis.ar.nodes.MemberExpression;
import org.whitesource.analysis.ar.nodes.MethodInvocation;
import org.whitesource.analysis.ar.nodes.Return;
import org.whitesource.analysis.ar.nodes.UnpackArgument;
import org.whitesource.analysis.ar.nodes.VariableName;

public final class DataFlowVisitor extends ARVisitor {
  /**
   * Every data link made here asks this type for a new variable, so each edge gets its own name.
   */
  private ARType arType;

  public DataFlowVisitor(ARType arType) {
    this.arType = arType;
  }

  /**
   * Used for nodes with no children to follow: the node is only spliced before prev, and no data
   * link is added.
   */
  @Override
  public final Object visit(AbstractRepresentationNode node, Object prev) {
    AbstractRepresentationNode old = (AbstractRepresentationNode) prev;
    linkNodes(node, old);
    return node;
  }

  @Override
  public final Object visit(DefaultAssignment assignment, Object prev) {
    return handleAssignment(assignment, (AbstractRepresentationNode) prev);
  }

  @Override
  public final Object visit(Assignment assignment, Object prev) {
    return handleAssignment(assignment, (AbstractRepresentationNode) prev);
  }

  /**
   * The right-hand side is visited first, so it runs before the target object. For a member target
   * the assignment's in data gets [object variable, value variable] in that order. For any other
   * target only the value is linked, and the target node itself is not visited.
   */
  private AbstractRepresentationNode handleAssignment(Assignment assignment, AbstractRepresentationNode prev) {
    linkNodes(assignment, prev);
    AbstractRepresentationNode rhsNode = (AbstractRepresentationNode) assignment.getRhs().accept(this, assignment);
    AbstractRepresentationNode lhs = assignment.getLhs();
    if (lhs instanceof MemberExpression) {
      AbstractRepresentationNode objectNode = (AbstractRepresentationNode) ((MemberExpression) lhs).object.accept(this, assignment);
      List rhsOutdata = rhsNode.getOutData();
      List objectOutdata = objectNode.getOutData();
      VariableName objectVar = arType.createNewVarWithUniqueName();
      VariableName rhsVar = arType.createNewVarWithUniqueName();
      objectOutdata.add(objectVar);
      rhsOutdata.add(rhsVar);
      assignment.getInData().add(objectVar);
      assignment.getInData().add(rhsVar);
    } else {
      linkData(rhsNode, assignment);
    }
    return assignment;
  }

  @Override
  public final Object visit(ARClass arClass, Object prev) {
    AbstractRepresentationNode old = (AbstractRepresentationNode) prev;
    linkNodes(arClass, old);
    // Superclass expressions are placed before the body, and each one feeds one variable into the
    // class's in data in declaration order.
    for (AbstractRepresentationNode expression : arClass.getSuperClassExpressions()) {
      visitAndLink(expression, arClass);
    }
    // Body nodes are spliced one after another ahead of the class node, with no data link to it.
    for (AbstractRepresentationNode expression : arClass.getCfg())
      expression.accept(this, arClass);
    return arClass;
  }

  @Override
  public final Object visit(MethodInvocation invocation, Object prev) {
    AbstractRepresentationNode old = (AbstractRepresentationNode) prev;
    linkNodes(invocation, old);

    // The target is linked first, so slot 0 of the invocation's in data holds the called value.
    AbstractRepresentationNode target = (AbstractRepresentationNode) invocation.getTarget().accept(this, invocation);
    List list = target.getOutData();
    VariableName var = arType.createNewVarWithUniqueName();
    list.add(var);
    invocation.getInData().add(var);

    // A member target's object already has exactly one out variable, added when its
    // MemberExpression went through handleExpression. That variable is reused as slot 1 rather
    // than making a new one. Example: a.f(x, y) gives in data [target, a, x, y].
    if (target instanceof MemberExpression) {
      AbstractRepresentationNode object = ((MemberExpression) target).getObject();
      List objectOutdata = object.getOutData();
      assert objectOutdata.size() == 1;
      invocation.getInData().add(objectOutdata.get(0));
    }

    List arguments = invocation.getArguments();

    // Arguments follow in order with one fresh variable each. The single-argument case and the
    // first of several go through visitAndLink, and the loop repeats the same steps by hand.
    if (arguments.size() == 1)
      visitAndLink((AbstractRepresentationNode) arguments.get(0), invocation);
    else if (arguments.size() > 1) {
      visitAndLink((AbstractRepresentationNode) arguments.get(0), invocation);
      for (int i = 1; i < arguments.size(); i++) {
        AbstractRepresentationNode arg = (AbstractRepresentationNode) arguments.get(i);
        List argList = ((AbstractRepresentationNode) arg.accept(this, invocation)).getOutData();
        VariableName argVar = arType.createNewVarWithUniqueName();
        argList.add(argVar);
        invocation.getInData().add(argVar);
      }
    }
    return invocation;
  }

  @Override
  public final Object visit(ImportAllReceiver receiver, Object prev) {
    AbstractRepresentationNode old = (AbstractRepresentationNode) prev;
    linkNodes(receiver, old);
    // After splicing, the receiver's predecessor is the node that came before prev. That node must
    // be the ImportAll, whose out data then feeds the receiver. With no predecessor, next()
    // throws.
    AnalysisNode importNode =  receiver.getPredecessors().iterator().next();
    assert importNode instanceof ImportAll;
    linkData((AbstractRepresentationNode) importNode, receiver);
    return receiver;
  }

  @Override
  public final Object visit(Return r, Object state) {
    return handleExpression(r, (AbstractRepresentationNode) state, r.getExpression());
  }

  @Override
  public final Object visit(MemberExpression memberExpression, Object prev) {
      return handleExpression(memberExpression, (AbstractRepresentationNode) prev, memberExpression.object);
  }

  @Override
  public final Object visit(UnpackArgument unpackArgument, Object state) {
    return handleExpression(unpackArgument, (AbstractRepresentationNode) state, unpackArgument.getExpression());
  }

  /**
   * Shared by Return, MemberExpression and UnpackArgument: the single sub-expression is placed
   * just before the node, and its value becomes one in data variable of it.
   */
  private AbstractRepresentationNode handleExpression(AbstractRepresentationNode cfg, AnalysisNode state, AbstractRepresentationNode expression) {
    AbstractRepresentationNode old = (AbstractRepresentationNode) state;
    linkNodes(cfg, old);
    visitAndLink(expression, cfg);
    return cfg;
  }

  /**
   * The returned node, not from itself, receives the out variable, so a visit that returns another
   * node redirects the link.
   */
  private void visitAndLink(AbstractRepresentationNode from, AbstractRepresentationNode to) {
    List outdata = ((AbstractRepresentationNode) from.accept(this, to)).getOutData();
    VariableName var = arType.createNewVarWithUniqueName();
    outdata.add(var);
    to.getInData().add(var);
  }

  /**
   * Inserts cfg between old and old's predecessors by pointing each parent at cfg and then cfg at
   * old. Null predecessors mean old starts the chain, so only the cfg-to-old edge is made.
   * Example: p -> old becomes p -> cfg -> old.
   */
  private void linkNodes(AbstractRepresentationNode cfg, AbstractRepresentationNode old) {
    Collection<AnalysisNode> parents;
    if ((parents = old.getPredecessors()) != null)
      linkAll(parents, cfg);
    connect(cfg, old);
  }

  // Replaces the successors of "from" and the predecessors of "to" with a single link.
  private static void connect(AnalysisNode from, AnalysisNode to) {
    from.setSuccessors(Collections.singleton(to));
    to.setPredecessors(Collections.singleton(from));
  }

  /**
   * Unlike visitAndLink, this does not visit from, so from must already sit in the chain.
   */
  private void linkData(AbstractRepresentationNode from, AbstractRepresentationNode to) {
    List outdata = from.getOutData();
    VariableName var = arType.createNewVarWithUniqueName();
    outdata.add(var);
    to.getInData().add(var);
  }

  private void linkAll(Collection<AnalysisNode> parents, AbstractRepresentationNode node) {
    parents.forEach(n -> connect(n, node));
  }

}
