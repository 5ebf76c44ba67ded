/*
 * Binds a name in a type's scope to its possible types; entry states take each mapping field by
 * field.
 */
package unnamed;

import java.util.Set;

import org.whitesource.analysis.ar.nodes.ARType;

public final class TypeMapping {

  public final ARType type;
  public final String name;
  public final Set<ARType> types;

  public TypeMapping(ARType type, String name, Set<ARType> types) {

    this.type = type;
    this.name = name;
    this.types = types;
  }

}
