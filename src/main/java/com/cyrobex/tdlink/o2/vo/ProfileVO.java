/*
 * Keeps membership and account values as public static fields, so one copy is shared across the
 * whole process and any code can read or overwrite it directly; there is no instance state.
 */
package com.cyrobex.tdlink.o2.vo;

import java.util.Date;

public class ProfileVO {

    public static boolean isUpdate;
    public static int member_type;
    public static String member_name;
    public static Date member_end_date;
    public static int member_use_num;

    public static int payment_new_type;
    public static int hrv_member_type;
    public static Date hrv_member_end_date;
    public static boolean isEmailCertified;
}
