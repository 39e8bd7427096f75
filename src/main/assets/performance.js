// The older app's performance charts (chart.html and its zh_CN and fr_FR pages): times and values
// as the server gives them, the chart's height in dp; numbers are written in the page's language.
function ViewDayPower(time, power, height) {
    chartDraw.setup(height, null, document.documentElement.lang);
    chartDraw.draw(time, [{name: '', data: power, unit: 'W', type: 'line'}]);
}
function ViewMonthEnergy(time, energy, height) {
    chartDraw.setup(height, null, document.documentElement.lang);
    chartDraw.draw(time, [{name: '', data: energy, unit: 'kWh', type: 'bar'}]);
}
function ViewYearEnergy(time, energy, height) {
    ViewMonthEnergy(time, energy, height);
}
function ViewAllEnergy(time, energy, height) {
    ViewMonthEnergy(time, energy, height);
}
function noData() {
    chartDraw.clear();
}
