/*
 * Draws the app's history charts on a canvas: bars and lines over categories, one scale per unit
 * (the first two units get an axis on the left and on the right), a legend and the category labels.
 * The chart pages adapt the calls their screens make to chartDraw.setup / draw / clear.
 */
var chartDraw = (function () {
    var COLORS = ['#2f7ed8', '#f28f43', '#3cb371', '#d9534f', '#8e6bbf', '#1aadce', '#a0522d', '#e5c100'];
    var canvas = null, heightDp = null, dark = false, locale = undefined, shown = null;

    function number(value) {
        var n = parseFloat(value);
        return isNaN(n) ? null : n;
    }

    function niceStep(range) {
        var raw = range / 5, power = Math.pow(10, Math.floor(Math.log10(raw))), f = raw / power;
        return (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * power;
    }

    function scaleOf(series) {
        var min = 0, max = 0;
        series.forEach(function (s) {
            s.data.forEach(function (v) {
                v = number(v);
                if (v !== null) { min = Math.min(min, v); max = Math.max(max, v); }
            });
        });
        if (max === min) max = min + 1;
        var step = niceStep(max - min);
        return {min: Math.floor(min / step) * step, max: Math.ceil(max / step) * step, step: step};
    }

    function context() {
        if (!canvas) {
            canvas = document.createElement('canvas');
            canvas.style.display = 'block';
            document.body.style.margin = '0';
            document.body.appendChild(canvas);
            canvas.addEventListener('click', function (event) {
                if (!shown || !shown.onTap || !shown.labels.length) return;
                var slot = (canvas.clientWidth - shown.left - shown.right) / shown.labels.length;
                var index = Math.floor((event.offsetX - shown.left) / slot);
                if (index >= 0 && index < shown.labels.length) shown.onTap(index);
            });
        }
        var ratio = window.devicePixelRatio || 1, width = window.innerWidth;
        var height = heightDp ? heightDp : window.innerHeight;
        canvas.style.width = width + 'px';
        canvas.style.height = height + 'px';
        canvas.width = width * ratio;
        canvas.height = height * ratio;
        var g = canvas.getContext('2d');
        g.setTransform(ratio, 0, 0, ratio, 0, 0);
        document.body.style.background = dark ? '#1e1e1e' : '#ffffff';
        g.font = '12px sans-serif';
        return {g: g, width: width, height: height};
    }

    function label(value) {
        return Number(value.toPrecision(6)).toLocaleString(locale);
    }

    return {
        /** heightDp: the chart's height in CSS pixels (null: the window's); skin: a dark skin's name holds "black". */
        setup: function (height, skin, pageLocale) {
            heightDp = number(height);
            if (skin !== undefined && skin !== null) dark = String(skin).indexOf('black') >= 0;
            if (pageLocale) locale = pageLocale;
        },

        /** series: [{name, data, unit, type: 'bar' or 'line', total}]; options.onTap(index) on a tap. */
        draw: function (labels, series, options) {
            var c = context(), g = c.g, text = dark ? '#e0e0e0' : '#333333', grid = dark ? '#444444' : '#dddddd';
            labels = (labels || []).map(String);
            series = series.filter(function (s) { return s.data && s.data.length; });
            var units = [];
            series.forEach(function (s) { if (units.indexOf(s.unit) < 0) units.push(s.unit); });
            var scales = units.map(function (u) {
                return scaleOf(series.filter(function (s) { return s.unit === u; }));
            });
            var named = series.filter(function (s) { return s.name; });
            var left = 52, right = units.length > 1 ? 52 : 14, top = 36 + 18 * Math.ceil(named.length / 3), bottom = 30;
            var plotW = c.width - left - right, plotH = c.height - top - bottom;
            shown = {labels: labels, series: series, left: left, right: right, onTap: options && options.onTap};

            g.clearRect(0, 0, c.width, c.height);
            // legend
            named.forEach(function (s, i) {
                var x = 8 + (i % 3) * (c.width - 16) / 3, y = 8 + 18 * Math.floor(i / 3);
                g.fillStyle = COLORS[series.indexOf(s) % COLORS.length];
                g.fillRect(x, y + 2, 10, 10);
                g.fillStyle = text;
                g.textAlign = 'left';
                g.textBaseline = 'top';
                var name = s.name + (s.total !== undefined ? ' ' + s.total : '') + (s.unit ? ' ' + s.unit : '');
                g.fillText(name, x + 14, y);
            });
            // axes: grid and ticks of the first unit's scale, ticks of the second on the right
            scales.slice(0, 2).forEach(function (sc, a) {
                g.textAlign = a === 0 ? 'right' : 'left';
                g.textBaseline = 'middle';
                for (var v = sc.min; v <= sc.max + sc.step / 2; v += sc.step) {
                    var y = top + plotH - (v - sc.min) / (sc.max - sc.min) * plotH;
                    if (a === 0) {
                        g.strokeStyle = grid;
                        g.beginPath(); g.moveTo(left, y); g.lineTo(left + plotW, y); g.stroke();
                    }
                    g.fillStyle = text;
                    g.fillText(label(v), a === 0 ? left - 4 : left + plotW + 4, y);
                }
                g.textBaseline = 'bottom';
                g.fillText(units[a], a === 0 ? left - 4 : left + plotW + 4, top - 12);
            });
            // category labels, thinned to fit
            var slot = plotW / Math.max(labels.length, 1), widest = 0;
            labels.forEach(function (l) { widest = Math.max(widest, g.measureText(l).width); });
            var every = Math.max(1, Math.ceil((widest + 8) / slot));
            g.fillStyle = text;
            g.textAlign = 'center';
            g.textBaseline = 'top';
            labels.forEach(function (l, i) {
                var half = g.measureText(l).width / 2, x = Math.max(half, Math.min(c.width - half, left + slot * (i + 0.5)));
                if (i % every === 0) g.fillText(l, x, top + plotH + 6);
            });
            // series: bars side by side in each slot, lines through the slot centres
            var bars = series.filter(function (s) { return s.type === 'bar'; });
            series.forEach(function (s, i) {
                var sc = scales[units.indexOf(s.unit)];
                var y = function (v) { return top + plotH - (v - sc.min) / (sc.max - sc.min) * plotH; };
                g.fillStyle = g.strokeStyle = COLORS[i % COLORS.length];
                g.lineWidth = 2;
                var barW = slot * 0.7 / Math.max(bars.length, 1), b = bars.indexOf(s), open = false;
                g.beginPath();
                s.data.forEach(function (v, k) {
                    v = number(v);
                    if (v === null || k >= labels.length) { open = false; return; }
                    if (s.type === 'bar') {
                        var x = left + slot * k + slot * 0.15 + barW * b;
                        g.fillRect(x, Math.min(y(v), y(0)), Math.max(barW - 1, 1), Math.abs(y(v) - y(0)));
                    } else {
                        var cx = left + slot * (k + 0.5);
                        if (open) g.lineTo(cx, y(v)); else g.moveTo(cx, y(v));
                        if (labels.length === 1) g.fillRect(cx - 3, y(v) - 3, 6, 6);
                        open = true;
                    }
                });
                g.stroke();
                g.lineWidth = 1;
            });
            g.strokeStyle = text;
            g.beginPath(); g.moveTo(left, top + plotH); g.lineTo(left + plotW, top + plotH); g.stroke();
        },

        /** Clears the chart. */
        clear: function () {
            var c = context();
            c.g.clearRect(0, 0, c.width, c.height);
            shown = null;
        },

        /** The values drawn at category index as "name%%value unit" pairs joined by "&&", the category first. */
        pairs: function (index, categoryName) {
            var pairs = [categoryName + '%%' + shown.labels[index]];
            shown.series.forEach(function (s) {
                if (number(s.data[index]) !== null) pairs.push(s.name + '%%' + s.data[index] + (s.unit ? ' ' + s.unit : ''));
            });
            return pairs.join('&&');
        },

        /** What is drawn, for the app: the labels and the series. */
        option: function () {
            return JSON.stringify(shown ? {labels: shown.labels, series: shown.series} : {});
        }
    };
})();
