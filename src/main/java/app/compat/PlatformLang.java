/*
 * Maps string keys from UiStrings to Android string resource ids and resolves them through
 * AndroidResources, either as plain text or with MessageFormat arguments filled in. The static
 * block fills the format map once when the class loads. get and formatOrDefault read that map,
 * while translate and format read fallbackResourceIds. Every lookup goes through lookupString or
 * formatWithMap, which return null for an unknown key, so callers can tell a missing key from an
 * empty resource string. Formatting needs AndroidResources.initInstance to have run first, or
 * getFormattedString throws IllegalStateException.
 */
package app.compat;

import res.StringIds2;

import java.util.HashMap;
import java.util.Map;

import app.strings.Translator;

import app.strings.UiStrings;

import utils.MessageUtils;

/**
 * Translator backed by two static maps and holding no state of its own, so every instance resolves
 * keys against the same tables.
 */
public final class PlatformLang implements Translator {
	/**
	 * Key-to-resource-id table read by get and formatOrDefault. It is a public, mutable HashMap,
	 * so entries that other code adds or replaces affect every lookup, and a put with an existing
	 * key replaces the earlier id.
	 */
	public static final Map<String, Integer> format = new HashMap<>();
	/**
	 * Second key-to-resource-id table, read by format and translate. Nothing in this class adds
	 * entries to it, so those two methods find only keys that other code puts here and return null
	 * for every other key.
	 */
	public static final Map<String, Integer> fallbackResourceIds = new HashMap<>();

	static {
		// Runs once when the class is loaded, before any lookup can happen. If two UiStrings
		// constants hold the same string, the later put wins, so the order of these lines decides
		// which resource such a shared key resolves to.
		format.put(UiStrings.b, StringIds2.w1);
		format.put(UiStrings.c, StringIds2.c4);
		format.put(UiStrings.d, StringIds2.t8);
		format.put(UiStrings.e, StringIds2.d2);
		format.put(UiStrings.g, StringIds2.Ye);
		format.put(UiStrings.h, StringIds2.Xe);
		format.put(UiStrings.i, StringIds2.Of);
		format.put(UiStrings.j, StringIds2.yg);
		format.put(UiStrings.k, StringIds2.tm);
		format.put(UiStrings.l, StringIds2.mq);
		format.put(UiStrings.n, StringIds2.Gh);
		format.put(UiStrings.D, StringIds2.Dn);
		format.put(UiStrings.o, StringIds2.i0);
		format.put(UiStrings.p, StringIds2.kk);
		format.put(UiStrings.q, StringIds2.mk);
		format.put(UiStrings.r, StringIds2.xp);
		format.put(UiStrings.s, StringIds2.sp);
		format.put(UiStrings.t, StringIds2.Pf);
		format.put(UiStrings.u, StringIds2.Nf);
		format.put(UiStrings.v, StringIds2.nq);
		format.put(UiStrings.w, StringIds2.To);
		format.put(UiStrings.x, StringIds2.Tq);
		format.put(UiStrings.y, StringIds2.Bj);
		format.put(UiStrings.P, StringIds2.Cp);
		format.put(UiStrings.Q, StringIds2.dq);
		format.put(UiStrings.z, StringIds2.Fd);
		format.put(UiStrings.A, StringIds2.Kk);
		format.put(UiStrings.B, StringIds2.Q0);
		format.put(UiStrings.C, StringIds2.l5);
		format.put(UiStrings.E, StringIds2.xm);
		format.put(UiStrings.F, StringIds2.i9);
		format.put(UiStrings.G, StringIds2.S4);
		format.put(UiStrings.H, StringIds2.Rg);
		format.put(UiStrings.I, StringIds2.tq);
		format.put(UiStrings.J, StringIds2.F4);
		format.put(UiStrings.K, StringIds2.fn);
		format.put(UiStrings.L, StringIds2.X0);
		format.put(UiStrings.M, StringIds2.G4);
		format.put(UiStrings.N, StringIds2.oh);
		format.put(UiStrings.O, StringIds2.Dd);
		format.put(UiStrings.R, StringIds2.k4);
		format.put(UiStrings.S, StringIds2.zi);
		format.put(UiStrings.T, StringIds2.Bi);
		format.put(UiStrings.U, StringIds2.C8);
		format.put(UiStrings.V, StringIds2.jo);
		format.put(UiStrings.W, StringIds2.l4);
		format.put(UiStrings.X, StringIds2.Qn);
		format.put(UiStrings.Y, StringIds2.m2);
		format.put(UiStrings.Z, StringIds2.Ym);
		format.put(UiStrings.b0, StringIds2.g2);
		format.put(UiStrings.a0, StringIds2.h2);
		format.put(UiStrings.c0, StringIds2.Bn);
		format.put(UiStrings.d0, StringIds2.un);
		format.put(UiStrings.e0_3, StringIds2.f7);
		format.put(UiStrings.f0, StringIds2.g7);
		format.put(UiStrings.g0, StringIds2.ae);
		format.put(UiStrings.h0, StringIds2.b6);
		format.put(UiStrings.i0, StringIds2.el);
		format.put(UiStrings.j0, StringIds2.Ld);
		format.put(UiStrings.k0, StringIds2.Md);
		format.put(UiStrings.l0, StringIds2.Al);
		format.put(UiStrings.m0, StringIds2.e7);
		format.put(UiStrings.n0, StringIds2.b7);
		format.put(UiStrings.o0, StringIds2.Om);
		format.put(UiStrings.p0, StringIds2.mp);
		format.put(UiStrings.q0, StringIds2.hg);
		format.put(UiStrings.r0, StringIds2.x1);
		format.put(UiStrings.s0, StringIds2.Te);
		format.put(UiStrings.t0, StringIds2.G2);
		format.put(UiStrings.v0, StringIds2.v7);
		format.put(UiStrings.w0, StringIds2.w7);
		format.put(UiStrings.x0, StringIds2.r7);
		format.put(UiStrings.y0, StringIds2.s7);
		format.put(UiStrings.z0, StringIds2.t7);
		format.put(UiStrings.A0, StringIds2.Nh);
		format.put(UiStrings.B0, StringIds2.Ee);
		format.put(UiStrings.u0, StringIds2.u);
		format.put(UiStrings.C0, StringIds2.Gp);
		format.put(UiStrings.D0, StringIds2.q7);
		format.put(UiStrings.E0, StringIds2.w);
		format.put(UiStrings.F0, StringIds2.u7);
		format.put(UiStrings.G0, StringIds2.aq);
		format.put(UiStrings.H0, StringIds2.kf);
		format.put(UiStrings.I0, StringIds2.I4);
		format.put(UiStrings.J0, StringIds2.fq);
		format.put(UiStrings.K0, StringIds2.k3);
		format.put(UiStrings.L0, StringIds2.j3);
		format.put(UiStrings.M0, StringIds2.Wd);
		format.put(UiStrings.O0, StringIds2.Ji);
		format.put(UiStrings.N0, StringIds2.f0);
		format.put(UiStrings.P0, StringIds2.h0);
		format.put(UiStrings.Q0, StringIds2.v5);
		format.put(UiStrings.R0, StringIds2.l6);
		format.put(UiStrings.S0, StringIds2.qe);
		format.put(UiStrings.T0, StringIds2.m6);
		format.put(UiStrings.U0, StringIds2.S1);
		format.put(UiStrings.V0, StringIds2.we);
		format.put(UiStrings.W0, StringIds2.rg);
		format.put(UiStrings.X0, StringIds2.zd);
		format.put(UiStrings.Y0, StringIds2.yd);
		format.put(UiStrings.Z0, StringIds2.Jm);
		format.put(UiStrings.a1, StringIds2.H4);
		format.put(UiStrings.b1, StringIds2.Fh);
		format.put(UiStrings.c1, StringIds2.v2);
		format.put(UiStrings.d1, StringIds2.Ek);
		format.put(UiStrings.e1, StringIds2.Zk);
		format.put(UiStrings.f1, StringIds2.z5);
		format.put(UiStrings.g1, StringIds2.J7);
		format.put(UiStrings.h1, StringIds2.o8);
		format.put(UiStrings.i1, StringIds2.D7);
		format.put(UiStrings.j1, StringIds2.q2);
		format.put(UiStrings.k1, StringIds2.bn);
		format.put(UiStrings.l1, StringIds2.E2);
		format.put(UiStrings.m1, StringIds2.Xd);
		format.put(UiStrings.o1, StringIds2.f1);
		format.put(UiStrings.p1, StringIds2.W5);
		format.put(UiStrings.m, StringIds2.oq);
		format.put(UiStrings.q1, StringIds2.Ph);
		format.put(UiStrings.r1, StringIds2.sq);
		format.put(UiStrings.A1, StringIds2.An);
		format.put(UiStrings.B1, StringIds2.I5);
		format.put(UiStrings.a3, StringIds2.cl);
		format.put(UiStrings.C1, StringIds2.f2);
		format.put(UiStrings.D1, StringIds2.k7);
		format.put(UiStrings.E1, StringIds2.pe);
		format.put(UiStrings.F1, StringIds2.R0);
		format.put(UiStrings.G1, StringIds2.l7);
		format.put(UiStrings.H1, StringIds2.h1);
		format.put(UiStrings.I1, StringIds2.bh);
		format.put(UiStrings.J1, StringIds2.Rp);
		format.put(UiStrings.s1, StringIds2.vk);
		format.put(UiStrings.t1, StringIds2.Kh);
		format.put(UiStrings.u1, StringIds2.Pg);
		format.put(UiStrings.v1, StringIds2.rj);
		format.put(UiStrings.x1, StringIds2.kq);
		format.put(UiStrings.w1, StringIds2.uk);
		format.put(UiStrings.y1, StringIds2.D8);
		format.put(UiStrings.z1, StringIds2.B8);
		format.put(UiStrings.n1, StringIds2.Yd);
		format.put(UiStrings.L1, StringIds2.oi);
		format.put(UiStrings.M1, StringIds2.pi);
		format.put(UiStrings.N1, StringIds2.ri);
		format.put(UiStrings.O1, StringIds2.qi);
		format.put(UiStrings.P1, StringIds2.si);
		format.put(UiStrings.Q1, StringIds2.vi);
		format.put(UiStrings.R1, StringIds2.ui);
		format.put(UiStrings.S1, StringIds2.ti);
		format.put(UiStrings.T1, StringIds2.Rn);
		format.put(UiStrings.U1, StringIds2.Sn);
		format.put(UiStrings.f, StringIds2.Z4);
		format.put(UiStrings.V1, StringIds2.x8);
		format.put(UiStrings.W1, StringIds2.ni);
		format.put(UiStrings.X1, StringIds2.Ad);
		format.put(UiStrings.Y1, StringIds2.Bd);
		format.put(UiStrings.Z1, StringIds2.A8);
		format.put(UiStrings.a2, StringIds2.Yq);
		format.put(UiStrings.b2, StringIds2.Zq);
		format.put(UiStrings.c2, StringIds2.j8);
		format.put(UiStrings.f2, StringIds2.k8);
		format.put(UiStrings.d2, StringIds2.o4);
		format.put(UiStrings.e2, StringIds2.n4);
		format.put(UiStrings.g2, StringIds2.l3);
		format.put(UiStrings.h2, StringIds2.W6);
		format.put(UiStrings.i2, StringIds2.X6);
		format.put(UiStrings.w2, StringIds2.Ud);
		format.put(UiStrings.x2, StringIds2.qh);
		format.put(UiStrings.y2, StringIds2.o5);
		format.put(UiStrings.z2, StringIds2.X8);
		format.put(UiStrings.A2, StringIds2.Z8);
		format.put(UiStrings.B2, StringIds2.Z0);
		format.put(UiStrings.C2, StringIds2.Db);
		format.put(UiStrings.D2, StringIds2.p5);
		format.put(UiStrings.E2, StringIds2.Y8);
		format.put(UiStrings.F2, StringIds2.R7);
		format.put(UiStrings.G2, StringIds2.a1);
		format.put(UiStrings.H2, StringIds2.wj);
		format.put(UiStrings.I2, StringIds2.gj);
		format.put(UiStrings.J2, StringIds2.ij);
		format.put(UiStrings.K2, StringIds2.Np);
		format.put(UiStrings.L2, StringIds2.Un);
		format.put(UiStrings.M2, StringIds2.Tn);
		format.put(UiStrings.N2, StringIds2.ql);
		format.put(UiStrings.O2, StringIds2.Sf);
		format.put(UiStrings.P2, StringIds2.Ne);
		format.put(UiStrings.Q2, StringIds2.ag);
		format.put(UiStrings.R2, StringIds2.Oe);
		format.put(UiStrings.S2, StringIds2.Zf);
		format.put(UiStrings.T2, StringIds2.Pe);
		format.put(UiStrings.U2, StringIds2.eg);
		format.put(UiStrings.V2, StringIds2.ao);
		format.put(UiStrings.W2, StringIds2.Qp);
		format.put(UiStrings.X2, StringIds2.Mp);
		format.put(UiStrings.c3, StringIds2.E5);
		format.put(UiStrings.d3, StringIds2.L8);
		format.put(UiStrings.e3, StringIds2.Hq);
		format.put(UiStrings.f3, StringIds2.Do);
		format.put(UiStrings.g3, StringIds2.Kl);
		format.put(UiStrings.Y2, StringIds2.co);
		format.put(UiStrings.Z2, StringIds2.qg);
		format.put(UiStrings.h3, StringIds2.ai);
		format.put(UiStrings.i3, StringIds2.mr);
		format.put(UiStrings.j3, StringIds2.ph);
		format.put(UiStrings.k3, StringIds2.a);
		format.put(UiStrings.l3, StringIds2.u5);
		format.put(UiStrings.m3, StringIds2.z4);
		format.put(UiStrings.n3, StringIds2.w2);
		format.put(UiStrings.o3, StringIds2.b);
		format.put(UiStrings.p3, StringIds2.R6);
		format.put(UiStrings.q3, StringIds2.l1);
		format.put(UiStrings.r3, StringIds2.T);
		format.put(UiStrings.s3, StringIds2.ch);
		format.put(UiStrings.t3, StringIds2.V);
		format.put(UiStrings.u3, StringIds2.G5);
		format.put(UiStrings.v3, StringIds2.sn);
		format.put(UiStrings.j2, StringIds2.Xi);
		format.put(UiStrings.k2, StringIds2.Zo);
		format.put(UiStrings.l2, StringIds2.fj);
		format.put(UiStrings.m2, StringIds2.Re);
		format.put(UiStrings.n2, StringIds2.Zn);
		format.put(UiStrings.o2, StringIds2.Op);
		format.put(UiStrings.p2, StringIds2.Pp);
		format.put(UiStrings.q2, StringIds2.sl);
		format.put(UiStrings.r2, StringIds2.Xp);
		format.put(UiStrings.s2, StringIds2.Ak);
		format.put(UiStrings.t2_3, StringIds2.Vn);
		format.put(UiStrings.u2, StringIds2.tn);
		format.put(UiStrings.v2, StringIds2.a6);
		format.put(UiStrings.w3, StringIds2.rb);
		format.put(UiStrings.x3, StringIds2.sb);
		format.put(UiStrings.y3, StringIds2.tb);
		format.put(UiStrings.z3, StringIds2.ub);
		format.put(UiStrings.A3, StringIds2.vb);
		format.put(UiStrings.B3, StringIds2.wb);
		format.put(UiStrings.C3, StringIds2.xb);
		format.put(UiStrings.D3, StringIds2.zb);
		format.put(UiStrings.G3, StringIds2.yb);
		format.put(UiStrings.F3, StringIds2.Ab);
		format.put(UiStrings.E3, StringIds2.Bb);
		format.put(UiStrings.H3, StringIds2.Cj);
		format.put(UiStrings.I3, StringIds2.i);
		format.put(UiStrings.J3, StringIds2.Dg);
		format.put(UiStrings.K3, StringIds2.c9);
		format.put(UiStrings.L3, StringIds2.xk);
		format.put(UiStrings.M3, StringIds2.bg);
		format.put(UiStrings.N3, StringIds2.Wf);
		format.put(UiStrings.O3, StringIds2.jj);
		format.put(UiStrings.P3, StringIds2.jl);
		format.put(UiStrings.Q3, StringIds2.V4);
		format.put(UiStrings.R3, StringIds2.U4);
		format.put(UiStrings.S3, StringIds2.X4);
		format.put(UiStrings.T3, StringIds2.W4);
		format.put(UiStrings.U3, StringIds2.Qe);
		format.put(UiStrings.V3, StringIds2.cg);
	}

	/**
	 * Formats the key against fallbackResourceIds. An unknown key is logged and yields null, as
	 * described in formatWithMap.
	 */
	@Override
	public String format(String key, Object... args) {
		return formatWithMap(key, fallbackResourceIds, args);
	}

	/**
	 * Formats the key against the main format table filled by the static block. An unknown key is
	 * logged and yields null.
	 */
	@Override
	public String formatOrDefault(String key, Object... args) {
		return formatWithMap(key, format, args);
	}

	/**
	 * Plain lookup in fallbackResourceIds with no arguments and no error logging, so an unknown
	 * key silently yields null.
	 */
	@Override
	public String translate(String key) {
		return lookupString(key, fallbackResourceIds);
	}

	/**
	 * Returns null when the key has no entry, without logging. When it has one, the result follows
	 * AndroidResources.getString: resource id 0 gives an empty string, and uninitialized resources
	 * give an empty string or, in strict mode, an IllegalStateException. A null result therefore
	 * means only that the key is unknown.
	 */
	public final String lookupString(String key, Map<String, Integer> map) {
		Integer resId = map.get(key);
		return resId == null ? null : AndroidResources.getString(resId);
	}

	/**
	 * Resolves the key in the given map and fills the resource string's {0}, {1} ... placeholders
	 * with args. getFormattedString doubles single quotes before formatting, so a resource "It's
	 * {0}" with the single argument 5 becomes "It''s {0}" and then "It's 5" instead of losing the
	 * apostrophe. Unlike the plain getString path, it throws IllegalStateException whenever
	 * resources are not initialized, whatever the strict-mode setting.
	 */
	public final String formatWithMap(String key, Map<String, Integer> map, Object... args) {
		Integer resId = map.get(key);
		if (resId != null) {
			return AndroidResources.getFormattedString(resId, args);
		}

		// A missing key is logged as an error before null is returned, so callers must handle null
		// rather than expect an empty string.
		MessageUtils.logError("APlatformLang: failed to find Android resource ID for key=" + key);

		return null;
	}

	/**
	 * Reads the same table as formatOrDefault but applies no arguments, so any {0}-style
	 * placeholders stay in the returned text as written.
	 */
	@Override
	public String get(String key) {
		return lookupString(key, format);
	}

}
