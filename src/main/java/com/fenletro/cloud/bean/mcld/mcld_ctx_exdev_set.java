/*
 * Extends mcld_ctx with public id, name and recordtime fields, and holds data only.
 */
package com.fenletro.cloud.bean.mcld;

public class mcld_ctx_exdev_set extends mcld_ctx {
		public String id;
		public String name;
		public int recordtime;
}
