/*
 * Complex number with mutable real and imaginary parts, plus cached polar fields a (angle) and m
 * (magnitude). Only setPolar, calculatePolar and calculateArgument fill those fields in; add, sub,
 * mul, conj, divByReal and autocorrelate return new objects whose a and m stay 0.
 */
package torrizo.guillem.ukeleletuner

class CN(var r: Double, var i: Double) {
    var a: Double = 0.0
    var m: Double = 0.0

    fun add(n: CN): CN {
        return CN(this.r + n.r, this.i + n.i)
    }

    fun sub(n: CN): CN {
        return CN(this.r - n.r, this.i - n.i)
    }

    fun mul(n: CN): CN {
        return CN(this.r * n.r - this.i * n.i, this.r * n.i + this.i * n.r)
    }

    fun conj(): CN {
        return CN(this.r, -this.i)
    }

    fun divByReal(n: Double): CN {
        return CN(this.r / n, this.i / n)
    }

    fun setPolar(m: Double, a: Double) {
        this.r = m * Math.cos(a)
        this.i = m * Math.sin(a)

        this.m = m
        this.a = a
    }

    fun calculatePolar() {
        this.m = Math.sqrt(this.r * this.r + this.i * this.i)
        this.a = Math.atan2(this.i, this.r)
    }

    fun calculateArgument() {
        this.a = Math.atan2(this.i, this.r)
    }

    /**
     * Returns the squared magnitude as a real number; for example, 3+4i gives 25+0i.
     */
    fun autocorrelate(): CN {
        return CN(this.r * this.r + this.i * this.i, 0.0)
    }
}
