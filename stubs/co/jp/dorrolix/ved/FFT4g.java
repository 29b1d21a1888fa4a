package co.jp.dorrolix.ved;

/**
 * Stand-in for the outside FFT class that Fft uses: the real discrete Fourier transform of n
 * samples, computed in place. For isgn 1, a[2k] and a[2k+1] receive the real part and the
 * sine part of bin k (sum a[j]cos(2 pi jk/n) and sum a[j]sin(2 pi jk/n)); a[1] receives the
 * real part of bin n/2. For isgn -1 the inverse is formed, without the 2/n scale.
 */
public class FFT4g {
	private final int n;
	private final double[] cos, sin;

	public FFT4g(int n) {
		this.n = n;
		cos = new double[n];
		sin = new double[n];
		for (int i = 0; i < n; i++) {
			cos[i] = Math.cos(2 * Math.PI * i / n);
			sin[i] = Math.sin(2 * Math.PI * i / n);
		}
	}

	public void rdft(int isgn, double[] a) {
		double[] out = new double[n];
		if (isgn >= 0) {
			for (int k = 0; k <= n / 2; k++) {
				double re = 0, im = 0;
				for (int j = 0; j < n; j++) {
					int t = (int) ((long) j * k % n);
					re += a[j] * cos[t];
					im += a[j] * sin[t];
				}
				if (k == 0) out[0] = re;
				else if (k == n / 2) out[1] = re;
				else { out[2 * k] = re; out[2 * k + 1] = im; }
			}
		} else {
			for (int j = 0; j < n; j++) {
				double s = (a[0] + a[1] * ((j & 1) == 0 ? 1 : -1)) / 2;
				for (int k = 1; k < n / 2; k++) {
					int t = (int) ((long) j * k % n);
					s += a[2 * k] * cos[t] + a[2 * k + 1] * sin[t];
				}
				out[j] = s;
			}
		}
		System.arraycopy(out, 0, a, 0, n);
	}
}
