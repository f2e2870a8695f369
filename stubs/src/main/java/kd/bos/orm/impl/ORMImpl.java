// Stand-in for the host platform's API: the ORM implementation (see kd.bos.orm.ORM).
package kd.bos.orm.impl;

import kd.bos.orm.ORM;

public class ORMImpl extends ORM {
}
