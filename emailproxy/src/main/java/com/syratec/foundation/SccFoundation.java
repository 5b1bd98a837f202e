package com.syratec.foundation;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/** Brings in the foundation's beans (com.syratec.foundation and com.syratec.db). */
@Configuration
@ComponentScan({"com.syratec.foundation", "com.syratec.db"})
public class SccFoundation {
}
