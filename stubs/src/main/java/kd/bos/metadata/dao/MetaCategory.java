// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
