package com.nordedor.app.utils;

import c.b.a.q.a_2;

public class GlideSystem extends a_2 {
}
