/*
 * Concrete model that adds nothing to BaseModel's serializable base.
 */
package app.model;

public class DefaultModel extends BaseModel {
}
