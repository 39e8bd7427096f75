/*
 * Serializable root type for models; it declares no members.
 */
package app.model;

import java.io.Serializable;

public abstract class BaseModel implements Serializable {
}
